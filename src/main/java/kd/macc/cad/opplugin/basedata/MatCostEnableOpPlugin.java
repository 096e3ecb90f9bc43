/*
 * After an enable operation commits, records whose enable flag reads as true are reloaded and
 * their disabler and disable date are cleared. This undoes what the disable plugin stamps. It
 * writes with update rather than save, and returns early without loading when no record is
 * enabled.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class MatCostEnableOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dyMatCost = e.getDataEntities();

        Set<Long> ids = new HashSet<>();
        for(DynamicObject matCost : dyMatCost){
            if(matCost.getBoolean("enable")){
                ids.add(matCost.getLong("id"));
            }
        }

        if(CadEmptyUtils.isEmpty(ids)){
            return;
        }

        DynamicObject[] matCosts = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("cad_matcostinfo"));
        for(DynamicObject matCost : matCosts){
            // The disabler is reset to 0 rather than null, while the disable date is set to null.
            matCost.set("disabler", 0);
            matCost.set("disabledate",null);
        }
        SaveServiceHelper.update(matCosts);
    }

}
