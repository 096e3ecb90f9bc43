// Stand-in for the host platform (kd.bos): the base-data service: which base data an org may use, written from the plug-ins' calls.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

	/** The base data of entity that org orgId may use: the records it created and the shared ones (no createorg). */
	public static QFilter getBaseDataFilter(String entity, long orgId) {
		QFilter filter = new QFilter("createorg", "=", orgId);
		filter.or(new QFilter("createorg", "=", 0L));
		return filter;
	}

	/**
	 * The control strategy of base-data entity for org orgId, as set in bos_ctrlstrategy: the org's
	 * own row, else the entity's row with no org; null when neither is set.
	 */
	public static String getBdCtrlStrgy(String entity, String orgId) {
		String global = null;
		for (DynamicObject row : QueryServiceHelper.query("bos_ctrlstrategy", "createorg,ctrlstrategy",
				new QFilter[] { new QFilter("entity", "=", entity) })) {
			if (QFilter.same(row.get("createorg"), orgId)) {
				return row.getString("ctrlstrategy");
			}
			if (QFilter.same(row.get("createorg"), null) && global == null) {
				global = row.getString("ctrlstrategy");
			}
		}
		return global;
	}
}
