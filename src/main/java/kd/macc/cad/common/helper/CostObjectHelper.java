/*
 * Finds the usable cost-object rule for an org and cost center, and builds unsaved cad_costobject
 * records either from a work-order line or from a material. The map returned by
 * getExistCostObjectManuEntryIdsMap has the shape wrapBillObject4Save takes, so lines that already
 * have a cost object can be skipped. Both builders use newCostObject for the shared fields and
 * getNumberPrefix for the start of the code. Saving the built records is left to the caller.
 */
package kd.macc.cad.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本核算对象: 核算规则查询与待保存核算对象的组装
 */
public class CostObjectHelper {

    /** 核算对象规则 */
    private static final String RULE_ENTITY = "cad_costobjectrule";

    /**
     * Form both queried for existing cost objects and used to create new ones.
     */
    private static final String COSTOBJECT_ENTITY = "cad_costobject";

    /**
     * 核算组织+成本中心可用(已审核、可用)的核算规则; null when there is none.
     */
    public static DynamicObject getRuleBy(Object orgId, Object costCenterId) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("costcenter", "=", costCenterId));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        // Only these fields are loaded, which covers biztype, rulenumberext and objruleass, the
        // rule fields the builders read.
        return BusinessDataServiceHelper.loadSingle(RULE_ENTITY, "id,org,costcenter,biztype,rulenumberext,objruleass",
                new QFilter[] {filter});
    }

    /**
     * 已生成核算对象的工单/委外工单分录id, by source bill form (pom_mftorder, om_mftorder).
     * @param manuEntryIds only these entry ids; null: all
     */
    public static Map<String, Set<Long>> getExistCostObjectManuEntryIdsMap(long orgId, List<Long> costCenterIds,
            Set<Long> manuEntryIds) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("costcenter", "in", costCenterIds));
        // Limits the query to RO cost objects, the only kind whose probillentryid this class
        // fills.
        filter.and(new QFilter("biztype", "=", CostObjectEnum.BIZTYPE_RO.getValue()));
        // A null set leaves entry ids unfiltered.
        if (manuEntryIds != null) {
            filter.and(new QFilter("probillentryid", "in", manuEntryIds));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(COSTOBJECT_ENTITY, "srcbilltype,probillentryid",
                new QFilter[] {filter});
        Map<String, Set<Long>> entryIdsMap = new HashMap<>(4);
        for (DynamicObject row : rows) {
            // Rows with entry id 0 are skipped. Rows (pom_mftorder,11), (pom_mftorder,12) and
            // (om_mftorder,11) give {pom_mftorder=[11,12], om_mftorder=[11]}.
            if (row.getLong("probillentryid") != 0L) {
                entryIdsMap.computeIfAbsent(row.getString("srcbilltype"), k -> new HashSet<>(16))
                        .add(row.getLong("probillentryid"));
            }
        }
        return entryIdsMap;
    }

    /**
     * 由工单/委外工单分录组装核算对象(未保存); null when there is no bill line or the line already
     * has a cost object.
     * @param probill a flat work-order row: id, org, billno, billtype (form id), entryId, entryseq,
     *            material, transmittime, materialName, materialNumber, materialModelnum, auxpty,
     *            producttype, bom, isrework, configuredcode, tracknumber
     */
    public static DynamicObject wrapBillObject4Save(long costCenterId, DynamicObject rule, DynamicObject probill,
            Map<String, Set<Long>> existCostObjectManuEntryIdsMap) {
        if (probill == null) {
            return null;
        }
        String billType = probill.getString("billtype");
        long entryId = probill.getLong("entryId");
        // Entry ids are matched per bill form, so the same id under another form still gets a new
        // object; a null map skips the check.
        Set<Long> existEntryIds = existCostObjectManuEntryIdsMap == null ? null
                : existCostObjectManuEntryIdsMap.get(billType);
        if (existEntryIds != null && existEntryIds.contains(entryId)) {
            return null;
        }
        // Loaded for its number and accounting org, which feed the code prefix and the org.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingle(costCenterId, "bos_costcenter");
        DynamicObject costObject = newCostObject(costCenter, rule);
        // 编码: [规则前缀-]成本中心-源单单号-源单行号[-产品编码][-规格型号]
        String billno = getNumberPrefix(costCenter, rule) + probill.getString("billno") + "-"
                + probill.getString("entryseq");
        List<String> ruleNumberExt = Arrays.asList(String.valueOf(rule.getString("rulenumberext")).split(","));
        if (ruleNumberExt.contains("CR_CPBM") && !CadEmptyUtils.isEmpty(probill.getString("materialNumber"))) {
            billno = billno + "-" + probill.getString("materialNumber");
        }
        if (ruleNumberExt.contains("CR_GGXH") && !CadEmptyUtils.isEmpty(probill.getString("materialModelnum"))) {
            billno = billno + "-" + probill.getString("materialModelnum");
        }
        costObject.set("billno", billno);
        costObject.set("name", probill.getString("materialName"));
        // 工单的组织即生产组织
        costObject.set("manuorg", probill.get("org"));
        costObject.set("probill", probill.getLong("id"));
        costObject.set("probillentryid", entryId);
        costObject.set("srcbilltype", billType);
        costObject.set("srcbillnumber", probill.getString("billno"));
        costObject.set("srcbillrow", probill.getString("entryseq"));
        costObject.set("material", probill.get("material"));
        costObject.set("auxpty", probill.get("auxpty"));
        costObject.set("producttype", probill.getString("producttype"));
        costObject.set("bookdate", probill.getDate("transmittime"));
        costObject.set("isrework", probill.getBoolean("isrework"));
        costObject.set("configuredcode", probill.get("configuredcode"));
        costObject.set("tracknumber", probill.get("tracknumber"));
        return costObject;
    }

    /**
     * 由物料组装核算对象(未保存), for the production-number and product business types.
     * @param costCenterAndManuOrgMap 成本中心 -> 生产组织 (0: none)
     * @param params producenum, bookdate and optionally auxpty (a bd_flexauxprop)
     */
    public static DynamicObject wrapMaterialObject4Save(Map<Long, Long> costCenterAndManuOrgMap, long costCenterId,
            DynamicObject rule, Map<String, Object> params, DynamicObject material) {
        if (material == null) {
            return null;
        }
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingle(costCenterId, "bos_costcenter");
        DynamicObject costObject = newCostObject(costCenter, rule);
        // 编码: [规则前缀-]成本中心-产品编码[-生产编号][-规格型号]
        String billno = getNumberPrefix(costCenter, rule) + material.getString("number");
        // Only the production-number type appends producenum and stores it; the product type stops
        // at the material number unless the model suffix applies.
        if (CostObjectEnum.BIZTYPE_SO.getValue().equals(rule.getString("biztype"))) {
            billno = billno + "-" + params.get("producenum");
            costObject.set("producenum", params.get("producenum"));
        }
        // The material builder tests CRN_GGXH, a different code from the CR_GGXH used for
        // work-order lines.
        if (Arrays.asList(String.valueOf(rule.getString("rulenumberext")).split(",")).contains("CRN_GGXH")
                && !CadEmptyUtils.isEmpty(material.getString("modelnum"))) {
            billno = billno + "-" + material.getString("modelnum");
        }
        costObject.set("billno", billno);
        costObject.set("name", material.getString("name"));
        // A cost center absent from the map leaves manuorg null.
        costObject.set("manuorg", costCenterAndManuOrgMap.get(costCenterId));
        costObject.set("material", material.getPkValue());
        costObject.set("auxpty", params.get("auxpty"));
        costObject.set("bookdate", params.get("bookdate"));
        return costObject;
    }

    /**
     * Fields both builders share; the org is the cost center's accounting org, not the rule's org.
     */
    private static DynamicObject newCostObject(DynamicObject costCenter, DynamicObject rule) {
        DynamicObject costObject = BusinessDataServiceHelper.newDynamicObject(COSTOBJECT_ENTITY);
        costObject.set("org", costCenter.get("accountorg"));
        costObject.set("costcenter", costCenter.getPkValue());
        costObject.set("biztype", rule.getString("biztype"));
        // 业务状态: A 未结算
        costObject.set("bizstatus", "A");
        return costObject;
    }

    /** [规则前缀-]成本中心编码- */
    private static String getNumberPrefix(DynamicObject costCenter, DynamicObject rule) {
        String ccNumber = costCenter.getString("number") + "-";
        String objRuleAss = rule.getString("objruleass");
        // Empty objruleass gives "CC01-", and "R1" gives "R1-CC01-".
        return StringUtils.isEmpty(objRuleAss) ? ccNumber : objRuleAss + "-" + ccNumber;
    }
}
