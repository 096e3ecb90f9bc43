/*
 * Checks each row of a plan cost driver import batch before it is saved, and fills in values the
 * save needs. beforeSave walks the batch, runs validateData on each row and drops every row that
 * fails. validateData calls the check methods in a fixed order; each check looks master data up
 * again by the codes in the row and writes its messages to the import logger under the row's start
 * index. For rows that pass, the period code is turned into an id through the cost account's
 * calculation policy, the period's end becomes bizdate, and the entry quantities are summed into
 * qty. The checks share no state; each one rereads the row's JSON.
 */
package kd.macc.cad.opplugin.resourcerate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * Hooks into batch import through beforeSave, which gets all parsed rows of a batch at once. Each
 * row's JSON holds references such as org, costaccount, period, costcenter, planscheme and an
 * optional manuorg as objects whose codes are read from a number key.
 */
public class PlanCostDriverImportOp extends BatchImportPlugin {
    /**
     * Server-side log, used only for exceptions raised while checking a row. The messages the user
     * sees go to the ImportLogger passed into each method.
     */
    private Log log = LogFactory.getLog(PlanCostDriverImportOp.class);

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // The parent hook runs first, before any row here is checked or changed.
        super.beforeSave(billdatas, logger);
        // 校验数据正确性
        Iterator<ImportBillData> iterator = billdatas.iterator();
        // Rows are removed through the iterator, so the loop drops rows from the same list it is
        // walking. The save that follows then gets only rows that passed.
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            if (!validateData(billData, logger)) {
                // 校验未通过，移除数据，后续循环不再处理
                iterator.remove();
                // Each dropped row adds exactly one to the failed count, even when validateData
                // logged several messages for it.
                logger.setFailed(logger.getFailed() + 1);
                continue;
            }
            // Every check has passed by this point, so org, costaccount and period are present and
            // their codes were found. A missing object would have raised an exception inside
            // validateData and failed the row.
            JSONObject data = billData.getData();
            JSONObject org = (JSONObject) data.get("org");
            JSONObject costaccount = (JSONObject) data.get("costaccount");
            JSONObject period = (JSONObject) data.get("period");
            // Map.replace with three arguments changes the "importprop" entry from "number" to "id"
            // only if it currently equals "number"; getPeriodId still reads "number", and the "id"
            // then written lets the save bind the period by id rather than by code.
            period.replace("importprop", "number", "id");
            // The same cost account, calculation policy and period type chain as in checkPeriod is
            // used here, so for a row that passed that check this finds the same period. The id
            // found replaces any id the row carried.
            Long periodId = getPeriodId(org, costaccount, period);
            period.put("id", periodId);

            // The helper returns the period's start and end. Index 1, the end, is written as
            // bizdate, so each row's bizdate is the end of its period.
            Date[] date = PeriodHelper.getPeriodStartAndEndTime(periodId);
            data.put("bizdate", date[1]);// 有效期至

            // 总量
            JSONArray entryEntity = data.getJSONArray("entryentity");
            // The header qty is the sum of every entry's entryqty. For example, entries of 10, 2.5
            // and 0 give 12.5. An empty or missing entry list gives zero, and a blank entryqty
            // counts as zero, as the saved entry row holds it.
            BigDecimal total = BigDecimal.ZERO;
            for (int i = 0; entryEntity != null && i < entryEntity.size(); i++) {
                JSONObject jsonObject = entryEntity.getJSONObject(i);
                BigDecimal entryQty = jsonObject.getBigDecimal("entryqty");
                total = total.add(entryQty == null ? BigDecimal.ZERO : entryQty);
            }
            data.put("qty", total);
        }

    }

    /**
     * 校验引入数据
     */
    private boolean validateData(ImportBillData billData, ImportLogger logger){
        boolean checkFlag = true;
        // The row's start index tags every message logged for this row, so the import log points
        // back to the source line.
        int index = billData.getStartIndex();
        JSONObject rowData= billData.getData();
        // Existence checks run first because the later checks reload the same codes and use the
        // results without testing them for null.
        try {
            // 校验编码对应的数据是否存在
            if(!checkUnExistInDB(index, rowData, logger)) {
                return false;
            }

            // 校验核算组织
            if(!checkOrg(index, rowData, logger)) {
                return false;
            }

            // 校验核算周期
            if(!checkPeriod(index, rowData, logger)) {
                return false;
            }

            // 校验核算组织-成本账簿
            if(!checkOrgCostAccount(index, rowData, logger)) {
                checkFlag = false;
            }

            // 校验核算组织-成本中心
            if(!checkOrgCostCenter(index, rowData, logger)) {
                checkFlag = false;
            }

            // 校验生产组织-成本中心
            if(!checkManuOrgCostCenter(index, rowData, logger)) {
                return false;
            }

            // 校验成本账簿-计划方案
            if(!checkCostAccountScheme(index, rowData, logger)) {
                checkFlag = false;
            }

        }catch (Exception e){
            logger.log(index, ResManager.loadKDString("引入失败。数据解析异常。", "PlanCostDriverImportOp_0", "macc-cad-opplugin", new Object[0]));
            log.error("引入失败。数据解析异常", e);
            checkFlag = false;
        }

        // This is true only when every check ran and passed.
        return checkFlag;
    }

    /**
     * 校验编码对应的数据是否存在
     */
    private boolean checkUnExistInDB(int index, JSONObject rowData, ImportLogger logger) {
        // 核算组织
        Map<String,Object> orgMap = (Map<String,Object>)rowData.get("org");
        // toString throws when the number key is absent; validateData turns that into a parse
        // failure.
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting", new QFilter[]{new QFilter("number","=",orgNumber)});
        // The codes are checked in this order: org, cost account, production org, cost center,
        // plan scheme. The first unknown code ends the check, so only that one is reported.
        if (org == null) {
            logger.log(index,String.format(ResManager.loadKDString("核算组织编码:【%s】未找到对应数据", "PlanCostDriverImportOp_13", "macc-cad-opplugin", new Object[0]),orgNumber));
            return false;
        }

        // 成本账簿
        Map<String,Object> costAccountMap = (Map<String,Object>)rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy.currency", new QFilter[]{new QFilter("number","=",costAccountNumber)});

        if (costAccount == null) {
            logger.log(index,String.format(ResManager.loadKDString("成本账簿编码:【%s】未找到对应数据", "PlanCostDriverImportOp_14", "macc-cad-opplugin", new Object[0]),costAccountNumber));
            return false;
        }

        // 生产组织
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if(orgEnableMultiFactory){
            if(rowData.get("manuorg") == null){
                logger.log(index,ResManager.loadKDString("生产组织编码未填入", "PlanCostDriverImportOp_4", "macc-cad-opplugin", new Object[0]));
                return false;
            }

            Map<String,Object> manuOrgMap = (Map<String,Object>)rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number","=",manuOrgNumber)});
            if (manuOrg == null) {
                logger.log(index,String.format(ResManager.loadKDString("生产组织编码:【%s】未找到对应数据", "PlanCostDriverImportOp_15", "macc-cad-opplugin", new Object[0]),manuOrgNumber));
                return false;
            }
        }else {
            if(rowData.get("manuorg") != null){
                String tip = String.format(ResManager.loadKDString("核算组织【%s】未开启多工厂，请勿填写生产组织", "PlanCostDriverImportOp_5", "macc-cad-opplugin", new Object[0]), org.getString("name"));
                logger.log(index,tip);
                return false;
            }
        }

        // 成本中心
        Map<String,Object> costCenterMap = (Map<String,Object>)rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name", new QFilter[]{new QFilter("number","=",costCenterNumber)});
        if (costCenter == null) {
            logger.log(index,String.format(ResManager.loadKDString("成本中心编码:【%s】未找到对应数据", "PlanCostDriverImportOp_16", "macc-cad-opplugin", new Object[0]),costCenterNumber));
            return false;
        }

        // 计划方案
        Map<String,Object> planSchemeMap = (Map<String,Object>)rowData.get("planscheme");
        String planSchemeNumber = planSchemeMap.get("number").toString();
        DynamicObject planScheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme", "id,number,name", new QFilter[]{new QFilter("number","=",planSchemeNumber)});
        if (planScheme == null) {
            logger.log(index,String.format(ResManager.loadKDString("计划方案编码:【%s】未找到对应数据", "PlanCostDriverImportOp_17", "macc-cad-opplugin", new Object[0]),planSchemeNumber));
            return false;
        }

        // Passing here is what lets the later checks load the org, cost account, cost center and
        // plan scheme without testing for null.
        return true;
    }

    /**
     * 校验核算组织
     */
    private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
        // 核算组织
        Map<String,Object> orgMap = (Map<String,Object>)rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting", new QFilter[]{new QFilter("number","=",orgNumber)});

        // 核算组织 有计划成本驱动动因 权限
        Long orgId = org.getLong("id");
        List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("cad_plancostdriver", "sca");
        if(CadEmptyUtils.isEmpty(acctOrgs)){
            logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织【%s】权限", "PlanCostDriverImportOp_7", "macc-cad-opplugin", new Object[0]),org.getString("name")));
            return false;
        }
        if (!acctOrgs.contains(orgId)) {
            logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织【%s】权限", "PlanCostDriverImportOp_7", "macc-cad-opplugin", new Object[0]), org.getString("name")));
            return false;
        }

        return true;
    }

    /**
     * 校验生产组织、成本中心对应关系
     */
    private boolean checkManuOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        // 核算组织
        Map<String,Object> orgMap = (Map<String,Object>)rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number","=",orgNumber)});

        // Only rows that have a production org under a multi-factory org are checked here. For all
        // other rows the rule was already settled by checkUnExistInDB, so this returns true.
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if(rowData.get("manuorg")!=null && orgEnableMultiFactory){
            //计划成本驱动因素校验：生产组织、成本中心，若用户填写，必须在核算组织、生产组织、成本中心的关系表中存在对应关系，若不存在对应关系应提示：成本中心【   】和生产组织【   】不存在对应关系
            Map<String,Object> manuOrgMap = (Map<String,Object>)rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number","=",manuOrgNumber)});

            Map<String,Object> costCenterMap = (Map<String,Object>)rowData.get("costcenter");
            String costCenterNumber = costCenterMap.get("number").toString();
            DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name", new QFilter[]{new QFilter("number","=",costCenterNumber)});

            // The helper gets the accounting org id and a one-element production org list, and
            // returns the cost center ids linked to them. The row's cost center must be among
            // them. For example, if production org 100 maps to centers 7 and 8, a row with center
            // 9 is rejected. A production org with no linked centers gets the same message.
            if(manuOrg!=null){
                List<Long> manuOrgList = new ArrayList<>(10);
                manuOrgList.add(manuOrg.getLong("id"));
                Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(org.getLong("id"), manuOrgList, "sca");
                if (CadEmptyUtils.isEmpty(centerIds)) {
                    String tip = String.format(ResManager.loadKDString("成本中心【%1$s】和生产组织【%2$s】不存在对应关系", "PlanCostDriverImportOp_6", "macc-cad-opplugin", new Object[0]), costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index,tip);
                    return false;
                }
                if(!centerIds.contains(costCenter.getLong("id"))){
                    String tip = String.format(ResManager.loadKDString("成本中心【%1$s】和生产组织【%2$s】不存在对应关系", "PlanCostDriverImportOp_6", "macc-cad-opplugin", new Object[0]), costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index,tip);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 校验生产组织
     */
    private boolean checkManuOrg(int index, JSONObject rowData, ImportLogger logger) {
        // 核算组织
        Map<String,Object> orgMap = (Map<String,Object>)rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number","=",orgNumber)});

        // This applies the same multi-factory rule for the production org as checkUnExistInDB, but
        // does not look the production org code up.
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if(orgEnableMultiFactory){
            if(rowData.get("manuorg") == null){
                logger.log(index,ResManager.loadKDString("生产组织编码未填入", "PlanCostDriverImportOp_4", "macc-cad-opplugin", new Object[0]));
                return false;
            }
        }else {
            if(rowData.get("manuorg") != null){
                String tip = String.format(ResManager.loadKDString("核算组织【%s】未开启多工厂，请勿填写生产组织", "PlanCostDriverImportOp_5", "macc-cad-opplugin", new Object[0]), org.getString("name"));
                logger.log(index,tip);
                return false;
            }
        }

        return true;
    }

    /**
     * 校验核算组织-成本账簿
     */
    private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
        // 核算组织
        Map<String,Object> orgMap = (Map<String,Object>)rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number","=",orgNumber)});

        // 成本账簿
        Map<String,Object> costAccountMap = (Map<String,Object>)rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy.currency", new QFilter[]{new QFilter("number","=",costAccountNumber)});
        // The row's cost account must be among those the helper returns for the org with sca. An
        // empty result gets its own message, which names only the org code; a missing match names
        // both codes.
        Long costAccountId = costAccount.getLong("id");
        List<Long> costAccountIds = CostAccountHelper.getOrgUseStdCostAccount(org.getLong("id"), "sca");
        if(CadEmptyUtils.isEmpty(costAccountIds)){
            logger.log(index,String.format(ResManager.loadKDString("核算组织编码:【%s】未找到成本账簿", "PlanCostDriverImportOp_8", "macc-cad-opplugin", new Object[0]),org.getString("number")));
            return false;
        }
        if (!costAccountIds.contains(costAccountId)) {
            logger.log(index,String.format(ResManager.loadKDString("核算组织编码:【%1$s】与成本账簿编码:【%2$s】不存在关联关系", "PlanCostDriverImportOp_9", "macc-cad-opplugin", new Object[0]),org.getString("number"), costAccountNumber));
            return false;
        }

        return true;
    }

    /**
     * 校验核算组织-成本中心
     */
    private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        // 核算组织
        Map<String,Object> orgMap = (Map<String,Object>)rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[]{new QFilter("number","=",orgNumber)});

        // 成本中心
        Map<String,Object> costCenterMap = (Map<String,Object>)rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        // Unlike the other loads, this one passes no field list, and the cost center's accountorg
        // reference is read from the result.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", new QFilter[]{new QFilter("number","=",costCenterNumber)});
        DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
        // A cost center with no accounting org is rejected with the same message as one tied to
        // another org.
        if(accountOrg==null){
            logger.log(index,String.format(ResManager.loadKDString("成本中心编码【%1$s】与核算组织编码【%2$s】不存在关联关系", "PlanCostDriverImportOp_10", "macc-cad-opplugin", new Object[0]),costCenterNumber, org.getString("number")));
            return false;
        }else{
            // The ids are compared by value. A cost center whose own accounting org is not the
            // row's org is rejected.
            if (org!= null && accountOrg.getLong("id")!=org.getLong("id")) {
                logger.log(index,String.format(ResManager.loadKDString("成本中心编码【%1$s】与核算组织编码【%2$s】不存在关联关系", "PlanCostDriverImportOp_10", "macc-cad-opplugin", new Object[0]),costCenterNumber, org.getString("number")));
                return false;
            }
        }

        return true;
    }

    /**
     * 校验成本账簿-计划方案
     */
    private boolean checkCostAccountScheme(int index, JSONObject rowData, ImportLogger logger) {
        // 成本账簿
        Map<String,Object> costAccountMap = (Map<String,Object>)rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();

        // 计划方案
        Map<String,Object> schemeMap = (Map<String,Object>)rowData.get("planscheme");
        String schemeNumber = schemeMap.get("number").toString();

        // The scheme is tied to the cost account by code, not by id: the scheme's
        // costaccount.number must equal the row's code exactly, since String.equals is
        // case-sensitive. A matching scheme that is disabled is rejected next.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme", "id,number,name,costaccount,enable", new QFilter[]{new QFilter("number","=",schemeNumber)});

        if (!costAccountNumber.equals(scheme.getString("costaccount.number"))) {
            logger.log(index,String.format(ResManager.loadKDString("计划方案编码【%1$s】与成本账簿编码【%2$s】不匹配", "PlanCostDriverImportOp_12", "macc-cad-opplugin", new Object[0]),schemeNumber, costAccountNumber));
            return false;
        }

        if(!scheme.getBoolean("enable")){
            logger.log(index,String.format(ResManager.loadKDString("计划方案编码【%1$s】已禁用", "PlanCostDriverImportOp_21", "macc-cad-opplugin", new Object[0]),schemeNumber));
            return false;
        }

        return true;
    }

    /**
     * 校验核算周期
     */
    private boolean checkPeriod(int index, JSONObject rowData, ImportLogger logger) {
        // 周期
        if(rowData.get("period") == null){
            logger.log(index,ResManager.loadKDString("核算期间编码未填入", "PlanCostDriverImportOp_1", "macc-cad-opplugin", new Object[0]));
            return false;
        }
        Map<String,Object> periodMap = (Map<String,Object>)rowData.get("period");
        String periodNumber = periodMap.get("number").toString();

        // 成本账簿
        Map<String,Object> costAccountMap = (Map<String,Object>)rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy", new QFilter[]{new QFilter("number","=",costAccountNumber)});
        // The calculation policy's period type narrows the bd_period search, so a period code is
        // accepted only if it exists under that type. The same code under another period type is
        // not found and the row fails.
        DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy", "id,periodtype", new QFilter[]{new QFilter("id","=",costAccount.getLong("calpolicy.id"))});

        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
        qFilter.and(new QFilter("number","=",periodMap.get("number")));
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());
        if (period == null) {
            logger.log(index,String.format(ResManager.loadKDString("核算期间编码【%s】未找到对应数据", "PlanCostDriverImportOp_2", "macc-cad-opplugin", new Object[0]),periodNumber));
            return false;
        }

        return true;
    }

    /**
     * 获取期间ID
     */
    private Long getPeriodId(JSONObject org, JSONObject costaccount, JSONObject period){
        // Unlike checkPeriod, this logs nothing. Each missing input or failed lookup returns null,
        // so the caller gets null when any link of the chain is absent.
        if (org == null) {
            return null;
        }
        if (costaccount == null) {
            return null;
        }
        if (period == null) {
            return null;
        }

        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy", new QFilter[]{new QFilter("number","=",costaccount.get("number"))});
        if (costAccount == null) {
            return null;
        }
        DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy", "id,periodtype", new QFilter[]{new QFilter("id","=",costAccount.getLong("calpolicy.id"))});
        if (calpolicy == null) {
            return null;
        }
        // The filter matches checkPeriod's. period.get("number") still holds the row's code,
        // because the replace in beforeSave changes only importprop.
        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
        qFilter.and(new QFilter("number","=",period.get("number")));
        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());
        if (result == null) {
            return null;
        }

        // The id of the single matching period is returned as a Long.
        return result.getLong("id");
    }
}
