/*
 * After a disable operation commits, records whose enable is "0" are reloaded, stamped with the
 * current user as disabler and the current time as disable date, and saved. Records that are still
 * enabled are left alone, and when none qualify nothing is loaded.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 物料成本禁用操作插件
 *
 */
public class MatCostDisableOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        DynamicObject[] datas = e.getDataEntities();
        // Read once, so the whole batch shares one disabler and one timestamp.
        Long disablerId = Long.valueOf(RequestContext.get().getUserId());
        Date dTime = TimeServiceHelper.now();

        Set<Long> ids = new HashSet<>();
        for (DynamicObject data : datas) {
            if ("0".equals(data.getString("enable"))) {
                ids.add(data.getLong("id"));
            }
        }
        if (ids.size() == 0) {
            return;
        }

        // The freshly loaded copies are the ones edited and saved.
        DynamicObject[] materialCost = BusinessDataServiceHelper
                .load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));

        for (DynamicObject mat : materialCost) {
            mat.set("disabler", disablerId);
            mat.set("disabledate", dTime);
        }

        SaveServiceHelper.save(materialCost);
    }

}
