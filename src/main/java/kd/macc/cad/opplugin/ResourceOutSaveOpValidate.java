/*
 * Validates one resource manufacturing-cost record on save and writes normalised values back into
 * the entity while collecting error messages. validateSave runs in a fixed order. It sets the
 * price rule and effective date, checks the cost type, and applies the calculation-basis rules to
 * the header and to each entryentity row. It then requires price-affecting auxiliary properties
 * through checkAuxptyExist and checks the sequence and operation numbers; when both numbers are
 * valid, getRouteInfo fills in the operation, description, workstation and source route id. A
 * local hasNull flag makes the method return before its last check on the resource unit.
 */
package kd.macc.cad.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 标准资源制造费用保存校验器
 *
 */
public class ResourceOutSaveOpValidate extends ImportSaveOpValidate {

    @Override
    protected void validateSave(ExtendedDataEntity dataEntity, List<String> repeatKeyList) {

        DynamicObject entity = dataEntity.getDataEntity();

        String dataSrc = entity.getString("datasrc");
        // An empty or "manual" data source forces pricerule_id to
        // PriceRuleConstants.OUTRES_MANUALLY_ID; any other source keeps the rule it already has.
        if(CadEmptyUtils.isEmpty(dataSrc) || "manual".equals(dataSrc)){
            entity.set("pricerule_id", PriceRuleConstants.OUTRES_MANUALLY_ID);
        }
        //生效日期精确到天(生效日期"yyyy-MM-dd 00:00:00", 2021-04-30 20:00:00-->2021-04-30 00:00:00)
        entity.set("effectdate", DateUtils.getDayStartTime(entity.getDate("effectdate")));

        // 费用类型
        DynamicObject costtype = (DynamicObject) dataEntity.getValue("costtype");
        DynamicObject resource = (DynamicObject) dataEntity.getValue("resource");
        String calcbasis = (String) dataEntity.getValue("calcbasis");
        DynamicObject resourceUnit = (DynamicObject) dataEntity.getValue("resourceunit");
        // A missing resource unit becomes id 0, which fails both unit-id checks below instead of
        // throwing.
        long unitId = resourceUnit == null ? 0 : resourceUnit.getLong("id");
        // A row with no cost type is reported and the remaining checks still run.
        if (costtype == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“成本类型”。",
                    "ResourceOutSaveOpValidate_14", "macc-cad-opplugin", new Object[0]));
        } else if (CostTypePtyEnum.CALCULATING.getValue().equals(costtype.getString("type"))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("不能手工新增。",
                    "ResourceOutSaveOpValidate_0", "macc-cad-opplugin", new Object[0]));
        }
        // A missing resource sets hasNull without adding a message here; the flag only suppresses
        // the final resource-unit-required check.
        boolean hasNull = false;
        if (resource == null) {
            hasNull = true;
        }

        BigDecimal amount = (BigDecimal) dataEntity.getValue("amount");
        BigDecimal zeroDy=new BigDecimal(0);
        //计算依据为资源工时
        if("001".equals(calcbasis)){
            // Under basis "001" the header amount is cleared and only unit ids 8, 9 or 10 are
            // accepted, so an absent unit (id 0) also fails.
            entity.set("amount",BigDecimal.ZERO);
            //资源单位必须为时/分/秒
            if(!(unitId == 8 || unitId == 9 || unitId == 10)){
                addErrorMessage(dataEntity, ResManager.loadKDString("计算依据为资源工时，资源单位必须为“时/分/秒”，请修改。",
                        "ResourceOutSaveOpValidate_1", "macc-cad-opplugin", new Object[0]));
            }
        }
        //计算依据为物料或批次
        if("002".equals(calcbasis) ||
                "003".equals(calcbasis)){
            // Under basis "002" or "003" the header quantity is cleared instead, the amount
            // becomes mandatory and only unit id 11 is accepted.
            entity.set("qty",BigDecimal.ZERO);
            // BigDecimal.equals also compares scale, so zero is first rescaled to the amount's
            // scale: an amount of 0.00 turns zeroDy into 0.00 and matches, while 5.00 does not.
            if(zeroDy.setScale(amount.scale()).equals(amount)){
                hasNull = true;
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写单据头的 “金额”。" ,
                        "ResourceOutSaveOpValidate_2", "macc-cad-opplugin", new Object[0]));
            }

            //资源单位必须为“个”
            if(unitId!= 11){
                addErrorMessage(dataEntity, ResManager.loadKDString("计算依据为物料或批次，资源单位必须为“个”，请修改。",
                        "ResourceOutSaveOpValidate_3", "macc-cad-opplugin", new Object[0]));
            }
        }

        // 物料启用辅助属性且存在影响价格的辅助属性时，辅助属性必须填写
        DynamicObject mat = entity.getDynamicObject("material");//物料
        // The auxiliary-property check runs only when a material is set, and properties are
        // collected only when the material has isuseauxpty on.
        if(mat != null){
            Set<Long> auxptyId = new HashSet<>();//辅助属性Id
            Set<Long> allAuxptyId = new HashSet<>();//辅助属性Id
            Boolean isUseAuxpty= mat.getBoolean("isuseauxpty");
            Boolean isAuxprop=false;
            if(isUseAuxpty){
                DynamicObjectCollection auxptyEntries = mat.getDynamicObjectCollection("auxptyentry");
                for (DynamicObject auxptyEntry : auxptyEntries) {
                    // Only properties flagged isaffectprice are required on the record; isAuxprop
                    // records that at least one exists, so checkAuxptyExist never gets an empty
                    // set.
                    if(auxptyEntry.getBoolean("isaffectprice")){
                        auxptyId.add(auxptyEntry.getLong("auxpty.id"));  //必须包含的辅助属性
                        isAuxprop=true;
                    }
                    allAuxptyId.add(auxptyEntry.getLong("auxpty.id"));  //物料所有的辅助属性
                }
            }
            //是否存在属性值
            DynamicObject auxpty=entity.getDynamicObject("auxpty");//辅助属性类型对象
            // With no price-affecting property the record's auxpty value is not inspected at all.
            if(isAuxprop){
                if(auxpty == null){
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("辅助属性未填写。","ResourceOutSaveOpValidate_10", "macc-cad-opplugin", new Object[0]));
                }else{
                    // The check uses the second property of the auxpty object as the flex value
                    // string, and every required property's flexfield must occur in it as a key.
                    Boolean notAuxpty = checkAuxptyExist(auxptyId,(String) auxpty.get(1));
                    if(notAuxpty){//不存在，不合法
                        this.addErrorMessage(dataEntity,ResManager.loadKDString("辅助属性未填写。","ResourceOutSaveOpValidate_10", "macc-cad-opplugin", new Object[0]));
                    }
                }
            }
        }
        //序列号
        String  processSeqStr = entity.getString("processseq");
        // The pattern allows one to four digits but not all zeros: "7" and "0012" pass, while
        // "0000", "12345" and "1a" fail.
        if (!processSeqStr.matches("^(?!0+$)\\d{1,4}$")) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("序列号【%s】不合法，请输入4位或4位以内的正整数。",
                    "ResourceOutSaveOpValidate_11","macc-cad-opplugin",new Object[0]) , processSeqStr));
        }
        //工序号
        String operationNoStr = entity.getString("operationno");
        if (!operationNoStr.matches("^(?!0+$)\\d{1,4}$")) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("工序号【%s】不合法，请输入4位或4位以内的正整数。",
                    "ResourceOutSaveOpValidate_12","macc-cad-opplugin",new Object[0]) , operationNoStr));
        }

        // The route lookup runs only when both numbers pass, so invalid numbers yield only their
        // format messages; srcroute is passed as the name of the entity to query.
        if(processSeqStr.matches("^(?!0+$)\\d{1,4}$") && operationNoStr.matches("^(?!0+$)\\d{1,4}$")){
            //按工艺路线+序列号+工序号获取工序、工序说明、工位及来源路线
            String routeInfo = getRouteInfo(entity.getString("srcroute"),entity.getLong("route.id"),entity.getString("processseq"),entity.getString("operationno"));
            if(routeInfo == null){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("未能按照工艺路线编码+序列号+工序号维度获取到工序编码/工序说明/工位相关信息。请检查数据是否正确。","ResourceOutSaveOpValidate_13", "macc-cad-opplugin", new Object[0]));
            }else{
                // The fields are split on "@" in the order operation@desc@workstation@sourceid. The
                // workstation and source id are taken from the end, so an "@" inside the operation
                // description stays in the description.
                String[] split = routeInfo.split("@");
                // For "12@a@b@34@56" the split gives five parts and last is 4, so the description
                // joins parts 1 to 2 into "a@b", the workstation is 34 and the source route id is
                // 56.
                int last = split.length - 1;
                //工序
                if(!CadEmptyUtils.isEmpty(Long.parseLong(split[0]))){
                    // The operation and workstation are loaded as mpdm_workprocedure and
                    // mpdm_workstation objects only when CadEmptyUtils does not report their id as
                    // empty; otherwise the field keeps its previous value.
                    entity.set("operation",BusinessDataServiceHelper.loadSingle(Long.parseLong(split[0]),MetadataServiceHelper.getDataEntityType("mpdm_workprocedure")));//工序(制造工序)
                }
                //工序说明
                entity.set("operationdesc",String.join("@", Arrays.copyOfRange(split, 1, last - 1)));//工序说明
                //工位
                if(!CadEmptyUtils.isEmpty(Long.parseLong(split[last - 1]))){
                    entity.set("workstation",BusinessDataServiceHelper.loadSingle(Long.parseLong(split[last - 1]),MetadataServiceHelper.getDataEntityType("mpdm_workstation")));//工位
                }
                //来源路线id
                entity.set("pdmrouteid",Long.parseLong(split[last]));
            }
        }

        // Each row follows the header's basis: "001" clears attaamt, while "002"/"003" clear
        // attaqty and require a non-zero attaamt, read before any clearing. compareTo ignores
        // scale, so 0 and 0.00 both count as zero, and the message carries the row's seq.
        DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryEntity) {

            BigDecimal attaAmt = entry.getBigDecimal("attaamt");
            if("001".equals(calcbasis)){
                entry.set("attaamt",BigDecimal.ZERO);
            }
            if("002".equals(calcbasis) ||
                    "003".equals(calcbasis)){
                entry.set("attaqty",BigDecimal.ZERO);
                if(BigDecimal.ZERO.compareTo(attaAmt) == 0){
                    hasNull = true;
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写 “附加制造费用.金额” 第%s行。"
                            , "ResourceOutSaveOpValidate_4", "macc-cad-opplugin", new Object[0]),entry.getInt("seq")));
                }
            }
        }
        // A missing resource or any zero amount ends validation here and skips the unit-required
        // check below.
        if(hasNull){
            return;
        }
        DynamicObject resourceunit = (DynamicObject) dataEntity.getValue("resourceunit");
        String resourceUnitNumber = "";
        if(resourceunit != null){
            resourceUnitNumber = resourceunit.getString("number");
        }
        // Under "001" an absent unit yields this message as well as the earlier unit-id message,
        // since unitId was 0.
        if("001".equals(calcbasis) && "".equals(resourceUnitNumber)){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("当计算依据选择资源工时情况下，资源单位为必录项。",
                    "ResourceOutSaveOpValidate_9", "macc-cad-opplugin", new Object[0]));
        }
    }

    /**
     * 检查必须的辅助属性是否都包含在辅助属性值中。
     * @return true表示存在未填写的辅助属性
     */
    private Boolean checkAuxptyExist(Set<Long> auxptyId,String flex){
        // Loads each required id as a bd_auxproperty object and tests whether flex contains its
        // flexfield as a quoted key followed by a colon, so a flexfield f must appear as "f":.
        // Returns true at the first property not found, or false when all are present.
        Boolean isNotExist=false;
        //辅助属性
        DynamicObject[] auxpty = BusinessDataServiceHelper.load(auxptyId.toArray(),
                EntityMetadataCache.getDataEntityType("bd_auxproperty"));//辅助属性对象
        for (DynamicObject aux : auxpty) {
            if(!flex.contains("\"" + aux.getString("flexfield") + "\":")){//存在辅助属性不存在于集合里面
                isNotExist = true;
                break;
            }
        }
        return isNotExist;
    }

    //根据工艺路线+序列号+工序号找到工序+工序说明+工位+来源路线
    // srcRoute为cad_router时取sourceid，否则以id作为sourceid
    private String getRouteInfo(String srcRoute, Long routeId,String processSeq,String operationNo){

        // Without a route id or sequence no query is made and null is returned, which the caller
        // reports as route info not found.
        if(CadEmptyUtils.isEmpty(routeId) || CadEmptyUtils.isEmpty(processSeq)){
            return null;
        }
        // The filter matches the route id plus one processentry row by parent and operationno;
        // processSeq is compared with processentry.parent as given.
        QFilter filter = new QFilter("id", "=", routeId);
        filter.and(new QFilter("processentry.parent","=",processSeq));
        filter.and(new QFilter("processentry.operationno","=",operationNo));
        String selectFields = ",id as sourceid";
        // For cad_router the stored sourceid field is read; for any other entity its own id is
        // selected under the alias sourceid, so the caller reads one column either way.
        if("cad_router".equals(srcRoute)){
            selectFields = ",sourceid";
        }
        DynamicObject routeObject = QueryServiceHelper.queryOne(srcRoute,
                "id," +
                        "processentry.parent parent," +
                        "processentry.operationno operationno," +
                        "processentry.operation operation," +
                        "processentry.operationdesc operationdesc," +
                        "processentry.workstation workstation" +
                        selectFields, new QFilter[]{ filter });
        if(routeObject==null){
            return null;
        }
        long operation = routeObject.getLong("operation");
        String operationDesc = routeObject.getString("operationdesc");
        long workStation = routeObject.getLong("workstation");
        long srcrouteId = routeObject.getLong("sourceid");
        // A matched row whose operation, description and workstation are all empty counts as not
        // found; otherwise the four values are joined with "@" in the order the caller splits
        // them.
        if(CadEmptyUtils.isEmpty(operation) && CadEmptyUtils.isEmpty(operationDesc) && CadEmptyUtils.isEmpty(workStation)){
            return null;
        }else{
            return  operation + "@" + operationDesc + "@" + workStation+"@"+srcrouteId;
        }
    }
}
