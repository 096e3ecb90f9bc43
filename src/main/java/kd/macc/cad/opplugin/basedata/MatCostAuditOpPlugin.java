/*
 * Handles the audit of material cost records (cad_matcostinfo) in two steps. Inside the audit
 * transaction, the qualifying records are reloaded in full and each is copied, with its cost
 * entries, into a new cad_calceffectiveresult record that shares its primary key. After the
 * transaction, every record now in status "C" is reloaded again and stamped with the current user,
 * the audit time and the default effective and expiry dates. onPreparePropertys must load the
 * fields the first step filters on. The two steps query and save on their own, so no state is kept
 * between them.
 */
package kd.macc.cad.opplugin.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Description 物料成本审核操作插件
 *
 */
public class MatCostAuditOpPlugin extends AbstractOperationServicePlugIn {


    /**
     * beginOperationTransaction reads costtype.type, status and enable, so these fields must be loaded
     * into the operation's entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costtype");
        fieldKeys.add("status");
        fieldKeys.add("enable");
    }

    /**
     * Writes the effective results inside the audit transaction, for the records that passed every
     * validator only, before the audit sets their status to "C".
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Collects the ids of records whose cost type's type is not "1", whose status is "B" and
        // whose enable is "1". Other records get no effective result, and the set drops a
        // duplicate id.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject matInfo : e.getDataEntities()) {
            String type = matInfo.getString("costtype.type");
            if (!"1".equals(type) && "B".equals(matInfo.getString("status"))
                    && "1".equals(matInfo.getString("enable"))) {
                ids.add(matInfo.getLong("id"));
            }
        }


        // Nothing qualifies, so no load or save is made.
        if (ids.size() == 0) {
            return;
        }

        // Reloads the full records because the copy needs the entries and dimension references,
        // not only the fields prepared for the operation.
        DynamicObject[] materialCost = BusinessDataServiceHelper
                .load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));

        updateCalcEffectiveResult(materialCost);

    }

    /**
     * Runs after the audit transaction and filters on status "C", so only records the audit
     * actually moved get stamped.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e){
        DynamicObject[] datas = e.getDataEntities();
        // Taken once, so every record in the batch gets the same auditor and the same audit time.
        Long auditorId = Long.valueOf(RequestContext.get().getUserId());
        Date dTime = TimeServiceHelper.now();

        Set<Long> ids = new HashSet<>();
        for (DynamicObject data : datas) {
            if ("C".equals(data.getString("status"))) {
                ids.add(data.getLong("id"));
            }
        }
        if (ids.size() == 0) {
            return;
        }

        // The loaded copies are edited and saved, not the operation's own entities.
        DynamicObject[] materialCost = BusinessDataServiceHelper
                .load(ids.toArray(), EntityMetadataCache.getDataEntityType("cad_matcostinfo"));

        for (DynamicObject mat : materialCost) {
            mat.set("auditor", auditorId);
            mat.set("audittime", dTime);
            // This is the same default date pair written to the effective result in
            // beginOperationTransaction.
            mat.set("effectdate", DateUtils.getDefaultEffectDate());
            mat.set("expdate",DateUtils.getDeFaultExpDate());
        }

        SaveServiceHelper.save(materialCost);
    }

    /**
     * Builds one cad_calceffectiveresult for each material cost record and saves them all in one
     * call. An empty input saves nothing.
     */
    private void updateCalcEffectiveResult(DynamicObject[] matCost) {
        List<DynamicObject> calcResult = new ArrayList<>(16);
        for (DynamicObject mat : matCost) {
            DynamicObject calcEffectiveResult = BusinessDataServiceHelper
                    .newDynamicObject("cad_calceffectiveresult");

            // The result reuses the material cost's primary key. The unaudit plugin deletes the
            // result by that id.
            calcEffectiveResult.set("id", mat.getPkValue());
            calcEffectiveResult.set("effectdate", DateUtils.getDefaultEffectDate());
            calcEffectiveResult.set("expdate",DateUtils.getDeFaultExpDate());
            calcEffectiveResult.set("costtype", mat.getLong("costtype.id"));
            // The material is stored by its master id, not by the row id.
            calcEffectiveResult.set("material", mat.getLong("material.masterid"));
            calcEffectiveResult.set("auxproperty", mat.getLong("auxpty.id"));
            calcEffectiveResult.set("matvers", mat.getLong("matversion.id"));
            calcEffectiveResult.set("bom", mat.getLong("bom.id"));
            calcEffectiveResult.set("processroute", mat.getLong("processroute.id"));
            calcEffectiveResult.set("ismaindata", 1);
            calcEffectiveResult.set("isleaf", "1");
            calcEffectiveResult.set("processroute", mat.getLong("processroute.id"));

            DynamicObjectCollection calEntry = calcEffectiveResult.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection matEntry = mat.getDynamicObjectCollection("entryentity");

            // Adds one result entry for each cost entry. For example, three cost entries give
            // three result entries, each with quantity 1 and with price and standard price both
            // set to that entry's standard cost, so price times quantity equals the standard cost.
            for (DynamicObject matEn : matEntry) {
                DynamicObject entry = calEntry.addNew();
                entry.set("element", matEn.getLong("element.id"));
                entry.set("subelement", matEn.getLong("subelement.id"));
                entry.set("qty", BigDecimal.ONE);
                entry.set("price", matEn.getBigDecimal("standardcost"));
                entry.set("stdprice", matEn.getBigDecimal("standardcost"));
                entry.set("datatype", "2");
            }

            calcResult.add(calcEffectiveResult);
        }

        if (calcResult.size() > 0) {
            SaveServiceHelper.save(calcResult.toArray(new DynamicObject[0]));
        }
    }


}
