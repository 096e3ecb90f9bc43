/*
 * Checks each imported plan-fee bill before it is saved, drops any bill that fails a check, and
 * fills in the resolved accounting period for the bills that pass. beforeSave walks the batch and
 * calls validateData for each bill. validateData runs the check methods in a fixed order, and each
 * check looks up base data by the "number" values in the row's JSON and logs a message against the
 * bill's start index. For a surviving bill, the period reference is switched from number to id
 * using getPeriodId, and bizdate is set from that period's dates.
 */
package kd.macc.cad.opplugin.resourcerate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

public class PlanFeeBillImportOp extends BatchImportPlugin {
    /**
     * Used only in validateData's catch block, to record the stack trace of a parsing failure.
     */
    private Log log = LogFactory.getLog(PlanFeeBillImportOp.class);
    @Override
    protected void beforeSave(List<ImportBillData> billdatas,ImportLogger logger) {
        // The explicit iterator is needed so failing bills can be removed during the loop; calling
        // billdatas.remove here would make the next iterator call fail with a
        // concurrent-modification error.
        super.beforeSave(billdatas, logger);
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while(iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            boolean result = validateData(billData,logger);
            if(result == false) {
                iterator.remove();
                // The failed count goes up by one for each removed bill, however many messages its
                // checks logged.
                logger.setFailed(logger.getFailed() + 1);
                continue;
            }
            JSONObject data = billData.getData();
            JSONObject org = (JSONObject) data.get("org");
            JSONObject costaccount = (JSONObject) data.get("costaccount");
            JSONObject period = (JSONObject) data.get("period");
            // Map.replace with three arguments changes "importprop" to "id" only if its current
            // value is "number", so the import matches the period by the id put into it on the
            // next lines instead of by its number.
            period.replace("importprop","number","id");
            // The lookup repeats the one checkPeriod already passed, so it should find the period
            // for a validated bill; a null here would still be put into the row and passed to the
            // period helper.
            Long periodId = getPeriodId(org, costaccount, period);
            period.put("id",periodId);
            // The helper returns the period's start and end times, and the second element is
            // written as the bill's business date; for example, a monthly period would date its
            // bill at the end of that month.
            Date[] date = PeriodHelper.getPeriodStartAndEndTime(periodId);
            data.put("bizdate",date[1]);
        }
    }

    /**
     * Returns false at once when a reference is missing, the org is not permitted, the period is
     * missing, or the manufacturing org does not match. Mismatches of cost account, cost center or
     * plan scheme only clear the flag, so one bill can log several messages before it is dropped.
     */
    private boolean validateData(ImportBillData billData,ImportLogger logger) {
        boolean checkFlag = true;
        int index = billData.getStartIndex();
        JSONObject rowData = billData.getData();
        try {
            // This existence check must run first, because the later checks use the loaded org,
            // cost account, cost center and scheme without testing them for null.
            if (!this.checkUnExistInDB(index, rowData, logger)) {
                return false;
            }
            if (!this.checkOrg(index, rowData, logger)) {
                return false;
            }
            if (!this.checkPeriod(index, rowData, logger)) {
                return false;
            }

            // These two checks do not stop validation, so a bill whose cost account and cost
            // center both mismatch reports both problems.
            if (!this.checkOrgCostAccount(index, rowData, logger)) {
                checkFlag = false;
            }
            if (!this.checkOrgCostCenter(index, rowData, logger)) {
                checkFlag = false;
            }

            if (!this.checkManuOrgCostCenter(index, rowData, logger)) {
                return false;
            }

            if (!this.checkCostAccountScheme(index, rowData, logger)) {
                checkFlag = false;
            }

        } catch (Exception e) {
            logger.log(index, ResManager.loadKDString("引入失败。数据解析异常。", "PlanFeeBillImportOp_0", "macc-cad-opplugin"));
            log.error("引入失败。数据解析异常", e);
            checkFlag = false;
        }
        return checkFlag;
    }

    /**
     * Returns false at the first reference whose number is not found, in this order: org, cost
     * account, manufacturing org rule, cost center, plan scheme. The period is not checked here;
     * checkPeriod does that.
     */
    private boolean checkUnExistInDB(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap =  (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting", new QFilter[] { new QFilter("number", "=", orgNumber)});
        if (org == null) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织编码:【%s】未找到对应数据", "PlanFeeBillImportOp_13", "macc-cad-opplugin"), orgNumber));
            return false;
        }

        Map<String, Object> costAccountMap =  (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject  costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount","id,calpolicy.currency", new QFilter[] { new QFilter("number", "=", costAccountNumber)});
        if (costAccount == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本账簿编码:【%s】未找到对应数据", "PlanFeeBillImportOp_14", "macc-cad-opplugin"), costAccountNumber));
            return false;
        }
        // When the org has multiple factories enabled, a manufacturing org is required and must
        // exist. Otherwise it must be left empty, and filling it in is rejected with the org's
        // name in the message.
        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if(orgEnableMultiFactory) {
            if (rowData.get("manuorg") == null) {
                logger.log(index, ResManager.loadKDString("生产组织编码未填入", "PlanFeeBillImportOp_4", "macc-cad-opplugin"));
                return false;
            }
            Map<String, Object> manuOrgMap =  (Map<String, Object>) rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            DynamicObject  manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { new QFilter("number", "=", manuOrgNumber)});
            if (manuOrg == null) {
                logger.log(index, String.format(ResManager.loadKDString("生产组织编码:【%s】未找到对应数据", "PlanFeeBillImportOp_15", "macc-cad-opplugin"), manuOrgNumber));
                return false;
            }
        } else {
            if(rowData.get("manuorg") != null){
                String tip = String.format(ResManager.loadKDString(
                        "核算组织【%s】未开启多工厂，请勿填写生产组织", "PlanFeeBillImportOp_5", "macc-cad-opplugin"),
                        org.getString("name"));
                logger.log(index, tip);
                return false;
            }
        }

        Map<String, Object> costCenterMap =  (Map<String, Object>) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name", new QFilter[] { new QFilter("number", "=", costCenterNumber)});
        if (costCenter == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心编码:【%s】未找到对应数据", "PlanFeeBillImportOp_16", "macc-cad-opplugin"), costCenterNumber));
            return false;
        }

        Map<String, Object> planSchemeMap =  (Map<String, Object>) rowData.get("planscheme");
        String planSchemeNumber = planSchemeMap.get("number").toString();
        DynamicObject planScheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme", "id,number,name", new QFilter[] { new QFilter("number", "=", planSchemeNumber)});
        if (planScheme == null) {
            logger.log(index, String.format(ResManager.loadKDString("计划方案编码:【%s】未找到对应数据", "PlanFeeBillImportOp_17", "macc-cad-opplugin"), planSchemeNumber));
            return false;
        }
        return true;
    }

    /**
     * The org is known to exist from checkUnExistInDB. An empty permission list and a list without
     * this org's id produce the same message.
     */
    private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap =  (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();

        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name,fisaccounting", new QFilter[] { new QFilter("number", "=", orgNumber)});
        Long orgId = org.getLong("id");
        // Gets the ids of accounting orgs the current user may use for the cad_planfeebill form
        // under "sca".
        List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("cad_planfeebill", "sca");
        if (CadEmptyUtils.isEmpty(acctOrgs)) {
            logger.log(index,
                    String.format(ResManager.loadKDString("当前账户没有核算组织【%s】权限", "PlanFeeBillImportOp_7", "macc-cad-opplugin"), org.getString("name")));
            return false;
        }
        if (!acctOrgs.contains(orgId)) {
            logger.log(index,
                    String.format(ResManager.loadKDString("当前账户没有核算组织【%s】权限", "PlanFeeBillImportOp_7", "macc-cad-opplugin"), org.getString("name")));
            return false;
        }
        return true;
    }

    /**
     * The row's cost account must be one of the accounts CostAccountHelper returns for the org
     * under "sca". An empty result gets its own message naming only the org.
     */
    private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap =  (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { new QFilter("number", "=", orgNumber)});

        Map<String, Object> costAccountMap =  (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject  costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount","id,calpolicy.currency", new QFilter[] { new QFilter("number", "=", costAccountNumber)});
        Long costAccountId = costAccount.getLong("id");
        List<Long> costAccountIds = CostAccountHelper.getOrgUseStdCostAccount(org.getLong("id"), "sca");
        if (CadEmptyUtils.isEmpty(costAccountIds)) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织编码:【%s】未找到成本账簿", "PlanFeeBillImportOp_8", "macc-cad-opplugin"), org.getString("number")));
            return false;
        }
        if (!costAccountIds.contains(costAccountId)) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织编码:【%1$s】与成本账簿编码:【%2$s】不存在关联关系", "PlanFeeBillImportOp_9", "macc-cad-opplugin"), org.getString("number"), costAccountNumber));
            return false;
        }
        return true;
    }

    /**
     * The cost center must belong to the row's org and must have an org duty that fits the
     * allocation type.
     */
    private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap =  (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { new QFilter("number", "=", orgNumber)});

        Map<String, Object> costCenterMap =  (Map<String, Object>) rowData.get("costcenter");
        String costCenterNumber = costCenterMap.get("number").toString();
        // No field list is given, so the full cost center is loaded; the code reads its accountorg
        // and orgduty.number below.
        DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",new QFilter[] { new QFilter("number", "=", costCenterNumber)});
        DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
        if (accountOrg == null) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心编码【%1$s】与核算组织编码【%2$s】不存在关联关系", "PlanFeeBillImportOp_10", "macc-cad-opplugin"), costCenterNumber, org.getString("number")));
            return false;
        }
        // The org is compared by id, so a cost center whose accountorg has an id other than the
        // row org's id fails, even though both exist.
        if (org != null && accountOrg.getLong("id") != org.getLong("id")) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心编码【%1$s】与核算组织编码【%2$s】不存在关联关系", "PlanFeeBillImportOp_10", "macc-cad-opplugin"), costCenterNumber, org.getString("number")));
            return false;
        }
        String allocMold = (String)rowData.get("allocmold");
        /*
        A非生产分配["1","2","3","6"]，
        B辅助生产分配["5"]，
        C基本生产分配["4"]。
         */
        String allocMoldName ="";
        // Holds the org duty numbers allowed for the allocation type. It is replaced in each case
        // branch, and stays empty for any value other than A, B or C.
        List<String> orgDutyNumbers = new ArrayList<>(10);
        switch (allocMold) {
            case "A":
                allocMoldName = ResManager.loadKDString("非生产分配", "PlanFeeBillImportOp_18", "macc-cad-opplugin");
                orgDutyNumbers =  Arrays.asList("1", "2", "3", "6");
                break;
            case "B":
                allocMoldName = ResManager.loadKDString("辅助生产分配", "PlanFeeBillImportOp_19", "macc-cad-opplugin");
                orgDutyNumbers = Collections.singletonList("5");
                break;
            case "C":
                allocMoldName = ResManager.loadKDString("基本生产分配", "PlanFeeBillImportOp_20", "macc-cad-opplugin");
                orgDutyNumbers = Collections.singletonList("4");
                break;
            // With an unknown allocmold the allowed list stays empty, so the containment check
            // below always fails and the message shows an empty type name.
            default:
                break;
        }
        // Example: allocmold "B" allows only "5", so a cost center with org duty "5" passes and
        // one with "4" is rejected as not matching the allocation type.
        if (!orgDutyNumbers.contains(costCenter.getString("orgduty.number"))) {
            logger.log(index, String.format(ResManager.loadKDString("成本中心编码【%1$s】与分配类型【%2$s】不匹配", "PlanFeeBillImportOp_11", "macc-cad-opplugin"), costCenterNumber, allocMoldName));
            return false;
        }
        return true;
    }


    /**
     * Only runs the check when the row has a manufacturing org and the org has multiple factories;
     * in every other case it returns true.
     */
    private boolean checkManuOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> orgMap =  (Map<String, Object>) rowData.get("org");
        String orgNumber = orgMap.get("number").toString();
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { new QFilter("number", "=", orgNumber)});

        Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
        if(rowData.get("manuorg") != null && orgEnableMultiFactory) {
            Map<String, Object> manuOrgMap =  (Map<String, Object>) rowData.get("manuorg");
            String manuOrgNumber = manuOrgMap.get("number").toString();
            DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,name", new QFilter[] { new QFilter("number", "=", manuOrgNumber)});

            Map<String, Object> costCenterMap =  (Map<String, Object>) rowData.get("costcenter");
            String costCenterNumber = costCenterMap.get("number").toString();
            DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", "id,number,name",new QFilter[] { new QFilter("number", "=", costCenterNumber)});
            // The manufacturing org is known to exist from checkUnExistInDB for multi-factory
            // orgs, so this guard only skips the check if that lookup fails here.
            if(manuOrg != null) {
                List<Long> manuOrgList = new ArrayList<>(10);
                manuOrgList.add(manuOrg.getLong("id"));
                // Gets the cost center ids linked to the given manufacturing org within the
                // accounting org under "sca". The row's cost center must be among them, and an
                // empty set fails with the same message.
                Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(org.getLong("id"), manuOrgList, "sca");
                if (CadEmptyUtils.isEmpty(centerIds)) {
                    String tip = String.format(ResManager.loadKDString("成本中心【%1$s】和生产组织【%2$s】不存在对应关系",
                            "PlanFeeBillImportOp_6", "macc-cad-opplugin"), costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index, tip);
                    return false;
                }
                if(!centerIds.contains(costCenter.getLong("id"))) {
                    String tip = String.format(ResManager.loadKDString("成本中心【%1$s】和生产组织【%2$s】不存在对应关系",
                            "PlanFeeBillImportOp_6", "macc-cad-opplugin"), costCenter.getString("name"), manuOrg.getString("name"));
                    logger.log(index, tip);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The plan scheme's own cost account number must equal the row's cost account number, and the
     * scheme must be enabled. The mismatch is reported first, so a disabled scheme with the wrong
     * account logs only the mismatch.
     */
    private boolean checkCostAccountScheme(int index, JSONObject rowData, ImportLogger logger) {
        Map<String, Object> costAccountMap =  (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();

        Map<String, Object> schemeMap =  (Map<String, Object>) rowData.get("planscheme");
        String schemeNumber = schemeMap.get("number").toString();
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme","id,number,name,costaccount,enable", new QFilter[] { new QFilter("number", "=", schemeNumber)});

        // Compares account numbers, not ids. For example, a scheme bound to account "A01" rejects
        // a row that names "A02".
        if(!costAccountNumber.equals(scheme.getString("costaccount.number"))){
            logger.log(index, String.format(ResManager.loadKDString("计划方案编码【%1$s】与成本账簿编码【%2$s】不匹配", "PlanFeeBillImportOp_12", "macc-cad-opplugin"), schemeNumber, costAccountNumber));
            return false;
        }
        if(!scheme.getBoolean("enable")){
            logger.log(index, String.format(ResManager.loadKDString("计划方案编码【%1$s】已禁用", "PlanFeeBillImportOp_21", "macc-cad-opplugin"), schemeNumber));
            return false;
        }
        return true;
    }

    /**
     * Resolves the period number within the period type of the cost account's calculation policy.
     * The same period number under a different period type is therefore reported as not found.
     */
    private boolean checkPeriod(int index, JSONObject rowData, ImportLogger logger) {
        if(rowData.get("period") == null) {
            logger.log(index, ResManager.loadKDString("核算期间编码未填入", "PlanFeeBillImportOp_1", "macc-cad-opplugin"));
            return false;
        }
        Map<String, Object> periodMap =  (Map<String, Object>) rowData.get("period");
        String periodNumber = periodMap.get("number").toString();

        Map<String, Object> costAccountMap =  (Map<String, Object>) rowData.get("costaccount");
        String costAccountNumber = costAccountMap.get("number").toString();
        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount","id,calpolicy", new QFilter[] { new QFilter("number", "=", costAccountNumber)});
        // The calculation policy is looked up by the id read through the cost account's calpolicy
        // reference; its periodtype id then restricts the period search.
        DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy", "id,periodtype", new QFilter[] { new QFilter("id", "=", costAccount.getLong("calpolicy.id"))});

        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
        qFilter.and(new QFilter("number", "=", periodMap.get("number")));
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());
        if(period == null) {
            logger.log(index, String.format(ResManager.loadKDString("核算期间编码【%s】未找到对应数据", "PlanFeeBillImportOp_2", "macc-cad-opplugin"),periodNumber));
            return false;
        }
        return true;
    }

    /**
     * Repeats the lookup chain of checkPeriod (cost account, then calculation policy, then period
     * by type and number) but logs nothing. It returns null when any input is null or any step
     * finds nothing. The org argument is only tested for null and is not used in the search.
     */
    private Long getPeriodId(JSONObject org,JSONObject costaccount,JSONObject period) {
        if(org == null) return null;
        if(costaccount == null) return null;
        if(period == null) return null;

        DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount","id,calpolicy", new QFilter[] { new QFilter("number", "=", costaccount.get("number"))});
        if (costAccount == null) {return null;}
        DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy", "id,periodtype", new QFilter[] { new QFilter("id", "=", costAccount.getLong("calpolicy.id"))});
        if (calpolicy == null) {return null;}
        QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
        qFilter.and(new QFilter("number", "=", period.get("number")));
        DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());
        if(result == null) {
            return null;
        }
        // Only the id is loaded, because the caller needs just the id to store in the row and to
        // get the period's dates.
        return result.getLong("id");
    }


}
