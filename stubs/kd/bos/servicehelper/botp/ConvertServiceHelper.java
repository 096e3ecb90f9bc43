// Stand-in for the host platform (kd.bos): the push (conversion) of source bills into new target bills, by a plain rule, written from the plug-ins' calls.
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;

public class ConvertServiceHelper {

	/**
	 * Pushes each selected source bill into one new target bill and saves it. The rule: every
	 * target field (and entry field) that the source has under the same name takes the source's
	 * value; srcbillid and billtype link back to the source bill and entity. A selected bill that
	 * is not stored fails, with a message in its report.
	 */
	public static ConvertOperationResult pushAndSave(PushArgs args) {
		// This stub copies fields by equal names, while the platform maps them by the conversion
		// rule set up between the two entities.
		MainEntityType source = EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber());
		MainEntityType target = EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber());
		ConvertOperationResult result = new ConvertOperationResult();
		int failed = 0;
		for (ListSelectedRow row : args.getSelectedRows()) {
			DynamicObject src = Store.load(source.getName(), row.getPrimaryKeyValue());
			if (src == null) {
				failed++;
				result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(),
						"no " + source.getName() + " bill with id " + row.getPrimaryKeyValue() + "."));
				continue;
			}
			DynamicObject dest = new DynamicObject(target);
			copy(src, dest, target);
			dest.set("srcbillid", src.getPkValue());
			dest.set("billtype", source.getName());
			result.getTargetBillIds().add(Store.save(dest));
			result.getBillReports().add(new SourceBillReport(src.getPkValue(), null));
		}
		if (failed > 0) {
			result.setMessage(failed + " of " + args.getSelectedRows().size() + " bills were not pushed: ");
		}
		return result;
	}

	private static void copy(DynamicObject src, DynamicObject dest, DynamicObjectType destType) {
		DynamicObjectType srcType = src.getDataEntityType();
		for (IDataEntityProperty property : destType.getProperties()) {
			DynamicProperty p = (DynamicProperty) property;
			String name = p.getName();
			if ("id".equals(name) || srcType.getProperty(name) == null) {
				continue;
			}
			Object value = src.getValues().get(name);
			if (p.getEntryType() != null) {
				if (value instanceof DynamicObjectCollection) {
					DynamicObjectCollection rows = dest.getDynamicObjectCollection(name);
					for (DynamicObject srcRow : (DynamicObjectCollection) value) {
						copy(srcRow, rows.addNew(), p.getEntryType());
					}
				}
			} else if (value != null) {
				dest.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
			}
		}
	}
}
