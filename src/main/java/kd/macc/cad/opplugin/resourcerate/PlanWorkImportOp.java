/*
 * Validates the rows of a planned work expense import and fills in derived fields before they are
 * saved. For each row, beforeSave calls validateData, which looks up the referenced org, cost
 * account, production org, cost center, plan scheme, work activity, period and cost driver by
 * number. A failing row is removed from the batch and counted as failed, and its reasons are
 * logged against the row's start index. A row that passes gets the period id, a bizdate taken from
 * the period's end time, and a header qty summed from its entries. validateData also writes the
 * matched cost driver id into the row, so validation has to run before the save.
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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 计划作业费用导入
 */
public class PlanWorkImportOp extends BatchImportPlugin {

	/**
	 * Server-side log, used only for the stack trace when validation of a row throws; the message
	 * the user sees goes to the ImportLogger instead.
	 */
	private Log log = LogFactory.getLog(PlanWorkImportOp.class);


	/**
	 * Edits the batch list in place after the base class's beforeSave. Removing a row through the
	 * iterator is what keeps it out of the save, and the failed counter goes up by one for each
	 * removed row so the import totals match. Fields are filled only on rows that passed, because
	 * validateData may already have added costdriver to them.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void beforeSave(List<ImportBillData> billdatas,  ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		Iterator<ImportBillData> iterator = billdatas.iterator();
		while(iterator.hasNext()){
			ImportBillData billData = iterator.next();
			if (!validateData(billData, logger)) {
				iterator.remove();
				logger.setFailed(logger.getFailed() + 1);
				continue;
			}


			JSONObject data = billData.getData();
			JSONObject org = (JSONObject)data.get("org");
			JSONObject costaccount = (JSONObject)data.get("costaccount");
			JSONObject period = (JSONObject)data.get("period");

			// 编码转为ID
			period.replace("importprop", "number", "id");

			// 获取核算期间
			Long periodId = this.getPeriodId(org, costaccount, period);
			period.put("id", periodId);

			// 获取期间的结束时间
			Date[] date = PeriodHelper.getPeriodStartAndEndTime(periodId);
			// Any bizdate supplied in the file is overwritten here.
			data.put("bizdate", date[1]);


			// 数量从费用分录获取并汇总
			JSONArray entryEntity = data.getJSONArray("entryentity");
			BigDecimal total = BigDecimal.ZERO;
			for(int i= 0 ; entryEntity != null && i < entryEntity.size();i++){
				// Each entry's entryqty is added into the header qty, so two entries of 3 and 4.5
				// give a qty of 7.5. A blank entryqty counts as zero, as the saved entry row holds it;
				// a row with no entries gives zero.
				JSONObject jsonObject = entryEntity.getJSONObject(i);
				BigDecimal entryQty = jsonObject.getBigDecimal("entryqty");
				total  = total.add(entryQty == null ? BigDecimal.ZERO : entryQty);
			}
			// Any header qty supplied in the file is replaced by this sum.
			data.put("qty",total);
		}

	}

	/**
	 * The checks run in a fixed order. Steps 1, 2, 3 and 6 return at the first failure. Steps 4,
	 * 5, 7 and 8 only clear the flag, so one row can log several reasons; for example, a cost
	 * account that doesn't match the org and a disabled plan scheme are both reported. Later steps
	 * call methods on loaded records without null checks. They rely on step 1 having already
	 * returned false when the org, cost account, cost center, plan scheme or work activity is
	 * unknown.
	 */
	private boolean validateData(ImportBillData billData,  ImportLogger logger) {
		boolean checkFlag = true;
		int index = billData.getStartIndex();
		JSONObject rowData = billData.getData();
		// If a key such as org or costcenter is absent from the row, the get("number").toString()
		// calls throw. That lands in the catch, and the row fails with the generic parse message
		// instead of a specific one.
		try {
			// 1.系统中是否存在
			if (!checkUnExistInDB(index, rowData, logger)) {
				return false;
			}

			// 2.核算组织权限
			if(!checkOrg(index, rowData, logger)){
				return false;
			}

			// 3.核算期间是否存在
			if (!checkPeriod(index, rowData, logger)) {
				return false;
			}

			// 4.成本账簿与核算组织是否存在关联关系
			if (!checkOrgCostAccount(index, rowData, logger)) {
				// Not returning here lets steps 5 to 8 still run and log their own reasons.
				checkFlag = false;
			}

			// 5.核算组织与成本中心是否存在关联关系
			if (!checkOrgCostCenter(index, rowData, logger)) {
				checkFlag = false;
			}

			// 6.验证成本中心是否与生产组织对应
			if (!checkManuOrgCostCenter(index, rowData, logger)) {
				return false;
			}

			// 7.计划方案与成本账簿是否匹配、计划方案是否启用
			if (!checkCostAccountScheme(index, rowData, logger)) {
				checkFlag = false;
			}

			// 8.作业活动与成本动因是否存在关联关系
			if (!checkWorkCostDriver(index, rowData, logger)) {
				// On success, step 8 also stores costdriver in the row. It runs even when step 4,
				// 5 or 7 has failed, but such a row is still dropped by beforeSave.
				checkFlag = false;
			}

		} catch (Exception e) {
			// 数据解析发生异常，整体终止
			logger.log(index, ResManager.loadKDString("引入失败。数据解析异常。", "PlanWorkImportOp_0", "macc-cad-opplugin", new Object[0]));
			log.error("引入失败。数据解析异常", e);
			checkFlag = false;
		}

		return checkFlag;
	}


	/**
	 * Checks that each referenced record exists by number, in the order org, cost account,
	 * production org, cost center, plan scheme, work activity, and stops at the first one missing.
	 * The production org rule depends on the org. For a multi-factory org, manuorg is required and
	 * must exist. Otherwise, a filled manuorg is itself an error, and the message names the org.
	 * The period is not checked here; step 3 does that.
	 */
	private boolean checkUnExistInDB(int index, JSONObject rowData, ImportLogger logger) {
		Map<String,Object>    orgMap = (Map<String,Object>)rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id,number,name,fisaccounting", new QFilter[] { new QFilter("number", "=", orgNumber)});
		if(org == null){
			logger.log(index,String.format(ResManager.loadKDString("核算组织编码:【%s】未找到对应数据", "PlanWorkImportOp_13", "macc-cad-opplugin", new Object[0]),orgNumber));
			return false;
		}

		// 成本账簿
		Map<String,Object>    costAccountMap = (Map<String,Object>)rowData.get("costaccount");
		String costAccountNumber = costAccountMap.get("number").toString();
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
				"id,calpolicy.currency", new QFilter[] { new QFilter("number", "=", costAccountNumber) });
		if(costAccount == null){
			logger.log(index,String.format(ResManager.loadKDString("成本账簿编码:【%s】未找到对应数据", "PlanWorkImportOp_14", "macc-cad-opplugin", new Object[0]),costAccountNumber));
			return false;
		}

		// 生产组织
		Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
		// Both branches return false, so a row cannot pass with a missing production org under a
		// multi-factory org, or with a production org filled under a single-factory org.
		if (orgEnableMultiFactory) {
			if(rowData.get("manuorg") == null){
				logger.log(index,ResManager.loadKDString("生产组织编码未填入", "PlanWorkImportOp_4", "macc-cad-opplugin", new Object[0]));
				return false;
			}
			Map<String,Object> manuOrgMap = (Map<String,Object>)rowData.get("manuorg");
			String manuOrgNumber = manuOrgMap.get("number").toString();
			DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
					"id,number,name", new QFilter[] { new QFilter("number", "=", manuOrgNumber) });
			if(manuOrg == null){
				logger.log(index,String.format(ResManager.loadKDString("生产组织编码:【%s】未找到对应数据", "PlanWorkImportOp_15", "macc-cad-opplugin", new Object[0]),manuOrgNumber));
				return false;
			}
		}else{
			if (rowData.get("manuorg") != null) {
				String tip = String.format(ResManager.loadKDString("核算组织【%s】未开启多工厂，请勿填写生产组织", "PlanWorkImportOp_5", "macc-cad-opplugin", new Object[0]), org.getString("name"));
				logger.log(index, tip);
				return false;
			}
		}


		//成本中心
		Map<String,Object>    costCenterMap = (Map<String,Object>)rowData.get("costcenter");
		String costCenterNumber = costCenterMap.get("number").toString();
		DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
				"id,number,name", new QFilter[] { new QFilter("number", "=", costCenterNumber) });
		if(costCenter == null){
			logger.log(index,String.format(ResManager.loadKDString("成本中心编码:【%s】未找到对应数据", "PlanWorkImportOp_16", "macc-cad-opplugin", new Object[0]),costCenterNumber));
			return false;
		}

		// 计划方案
		Map<String,Object>    planSchemeMap = (Map<String,Object>)rowData.get("planscheme");
		String planSchemeNumber = planSchemeMap.get("number").toString();
		DynamicObject planScheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme",
				"id,number,name", new QFilter[] { new QFilter("number", "=", planSchemeNumber) });
		if(planScheme == null){
			logger.log(index,String.format(ResManager.loadKDString("计划方案编码:【%s】未找到对应数据", "PlanWorkImportOp_17", "macc-cad-opplugin", new Object[0]),planSchemeNumber));
			return false;
		}

		//作业活动资源
		Map<String,Object>    workActivityMap = (Map<String,Object>)rowData.get("workactivity");
		String workActivityNumber = workActivityMap.get("number").toString();
		DynamicObject workActivity = BusinessDataServiceHelper.loadSingleFromCache("cad_new_workactivity",
				"id,number,name", new QFilter[] { new QFilter("number", "=", workActivityNumber) });
		if(workActivity == null){
			logger.log(index,String.format(ResManager.loadKDString("作业活动编码:【%s】未找到对应数据", "PlanWorkImportOp_18", "macc-cad-opplugin", new Object[0]),workActivityNumber));
			return false;
		}

		return true;
	}

	/**
	 * Uses the account org ids the current user may use for cad_planwork in app sca. An empty list
	 * and an org missing from the list give the same no-permission message. org is used without a
	 * null check because step 1 already rejected unknown orgs.
	 */
	private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
		Map<String,Object>    orgMap = (Map<String,Object>)rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id,number,name,fisaccounting", new QFilter[] { new QFilter("number", "=", orgNumber)});
		Long orgId = org.getLong("id");

		// 权限内核算组织
		List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds("cad_planwork", "sca");
		if (CadEmptyUtils.isEmpty(acctOrgs)) {
			logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织【%s】权限", "PlanWorkImportOp_7", "macc-cad-opplugin", new Object[0]),org.getString("name")));
			return false;
		} else {
			if (!acctOrgs.contains(orgId)) {
				logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织【%s】权限", "PlanWorkImportOp_7", "macc-cad-opplugin", new Object[0]),org.getString("name")));
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs only when the row has manuorg and the org is multi-factory; otherwise it passes. It
	 * asks for the cost center ids of the org limited to that one production org, and the row's
	 * cost center must be among them. For example, if the production org maps to centers {11, 12}
	 * and the row's center id is 13, the row fails and both names are logged. If the production
	 * org lookup returns null, the check is skipped; step 1 has already required it to exist for
	 * multi-factory orgs.
	 */
	private boolean checkManuOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
		Map<String,Object>    orgMap = (Map<String,Object>)rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id,number,name", new QFilter[] { new QFilter("number", "=", orgNumber) });

		// 是否开启多工厂
		Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
		if(rowData.get("manuorg") != null && orgEnableMultiFactory){
			Map<String,Object>    manuOrgMap = (Map<String,Object>)rowData.get("manuorg");
			String manuOrgNumber = manuOrgMap.get("number").toString();
			DynamicObject manuOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
					"id,number,name", new QFilter[] { new QFilter("number", "=", manuOrgNumber) });

			// 成本中心编码
			Map<String,Object>    costCenterMap = (Map<String,Object>)rowData.get("costcenter");
			String costCenterNumber = costCenterMap.get("number").toString();
			DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
					"id,number,name", new QFilter[] { new QFilter("number", "=", costCenterNumber) });

			// 生产组织维护成本中心范围
			if(manuOrg != null){
				List<Long> manuOrgList = new ArrayList<>(10);
				manuOrgList.add(manuOrg.getLong("id"));
				Set<Long> centerIds = OrgHelper.getCenterIdsByManuOrgIds(org.getLong("id"), manuOrgList,
						 "sca");
				if(CadEmptyUtils.isEmpty(centerIds)){
					String tip = String.format(ResManager.loadKDString("成本中心【%1$s】和生产组织【%2$s】不存在对应关系", "PlanWorkImportOp_6", "macc-cad-opplugin", new Object[0]),
							costCenter.getString("name"),manuOrg.getString("name"));
					logger.log(index,tip);
					return false;
				}else{
					if(!centerIds.contains(costCenter.getLong("id"))){
						String tip = String.format(ResManager.loadKDString("成本中心【%1$s】和生产组织【%2$s】不存在对应关系", "PlanWorkImportOp_6", "macc-cad-opplugin", new Object[0]),
								costCenter.getString("name"),manuOrg.getString("name"));
						logger.log(index,tip);
						return false;
					}
				}
			}



		}

		return true;
	}

	private boolean checkManuOrg(int index, JSONObject rowData, ImportLogger logger) {
		Map<String,Object>    orgMap = (Map<String,Object>)rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id,number,name", new QFilter[] { new QFilter("number", "=", orgNumber) });

		// 是否开启多工厂
		Boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(org.getLong("id"));
		if(orgEnableMultiFactory){
			if(rowData.get("manuorg") == null){
				logger.log(index,ResManager.loadKDString("生产组织编码未填入", "PlanWorkImportOp_4", "macc-cad-opplugin", new Object[0]));
				return false;
			}
		}else{
			if (rowData.get("manuorg") != null) {
				String tip = String.format(ResManager.loadKDString("核算组织【%s】未开启多工厂，请勿填写生产组织", "PlanWorkImportOp_5", "macc-cad-opplugin", new Object[0]), org.getString("name"));
				logger.log(index, tip);
				return false;
			}
		}

		return true;
	}

	/**
	 * The row's cost account must be among the ids getOrgUseStdCostAccount returns for the org
	 * under sca. An empty list gets its own message, which names only the org.
	 */
	private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
		Map<String,Object>    orgMap = (Map<String,Object>)rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id,number,name", new QFilter[] { new QFilter("number", "=", orgNumber) });

		// 成本账簿编码
		Map<String,Object>    costAccountMap = (Map<String,Object>)rowData.get("costaccount");
		String costAccountNumber = costAccountMap.get("number").toString();
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
				"id,calpolicy.currency", new QFilter[] { new QFilter("number", "=", costAccountNumber) });
		Long costAccountId = costAccount.getLong("id");

		// 成本账簿组织范围
		List<Long> costAccountIds = CostAccountHelper.getOrgUseStdCostAccount(org.getLong("id"), "sca");
		if(CadEmptyUtils.isEmpty(costAccountIds)){
			logger.log(index,String.format(ResManager.loadKDString("核算组织编码:【%s】未找到成本账簿", "PlanWorkImportOp_8", "macc-cad-opplugin", new Object[0]),org.getString("number")));
			return false;
		}else{
			if(!costAccountIds.contains(costAccountId)){
				logger.log(index,String.format(ResManager.loadKDString("核算组织编码:【%1$s】与成本账簿编码:【%2$s】不存在关联关系", "PlanWorkImportOp_9", "macc-cad-opplugin", new Object[0]),org.getString("number"),costAccountNumber));
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads the cost center with no field list so that accountorg can be read. The center's
	 * accounting org must be set and must have the same id as the row's org; otherwise the same
	 * mismatch message is logged.
	 */
	private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
		// 核算组织
		Map<String,Object>    orgMap = (Map<String,Object>)rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id,number,name", new QFilter[] { new QFilter("number", "=", orgNumber) });

		// 成本中心编码
		Map<String,Object>    costCenterMap = (Map<String,Object>)rowData.get("costcenter");
		String costCenterNumber = costCenterMap.get("number").toString();
		DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter",
				new QFilter[] { new QFilter("number", "=", costCenterNumber) });
		DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
		if(accountOrg == null){
			logger.log(index, String.format(ResManager.loadKDString("成本中心编码【%1$s】与核算组织编码【%2$s】不存在关联关系", "PlanWorkImportOp_10", "macc-cad-opplugin", new Object[0]),
					costCenterNumber,org.getString("number")));
			return false;
		}else if(org != null && accountOrg.getLong("id") != org.getLong("id")){
			logger.log(index, String.format(ResManager.loadKDString("成本中心编码【%1$s】与核算组织编码【%2$s】不存在关联关系", "PlanWorkImportOp_10", "macc-cad-opplugin", new Object[0]),
					costCenterNumber,org.getString("number")));
			return false;
		}

		return true;
	}


	/**
	 * Matches by number, not id: the scheme's costaccount.number must equal the cost account
	 * number typed in the row. The mismatch is tested before the enable flag, so a scheme that is
	 * both mismatched and disabled reports only the mismatch.
	 */
	private boolean checkCostAccountScheme(int index, JSONObject rowData, ImportLogger logger) {
		Map<String,Object>    costAccountMap = (Map<String,Object>)rowData.get("costaccount");
		String costAccountNumber = costAccountMap.get("number").toString();

		Map<String,Object>    schemeMap = (Map<String,Object>)rowData.get("planscheme");
		String schemeNumber = schemeMap.get("number").toString();
		DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("cad_planscheme",
				"id,number,name,costaccount,enable", new QFilter[] { new QFilter("number", "=", schemeNumber) });

		if(costAccountNumber.equals(scheme.getString("costaccount.number")) == false){
			logger.log(index,String.format(ResManager.loadKDString("计划方案编码【%1$s】与成本账簿编码【%2$s】不匹配", "PlanWorkImportOp_12", "macc-cad-opplugin", new Object[0]),
					schemeNumber,costAccountNumber));
			return false;
		}else if(scheme.getBoolean("enable") == false){
			logger.log(index,String.format(ResManager.loadKDString("计划方案编码【%1$s】已禁用", "PlanWorkImportOp_21", "macc-cad-opplugin", new Object[0]),
					schemeNumber));
			return false;
		}

		return true;
	}

	/**
	 * Loads the work activity again, then looks for a cost driver that meets all five filters
	 * together: base data visible to the org, alloc class COSTCENTER, isrelatedwork true, appnum
	 * sca, and linked to this work activity. On success it writes the driver id under costdriver
	 * in the row, so the imported file does not have to carry one.
	 */
	private boolean checkWorkCostDriver(int index, JSONObject rowData, ImportLogger logger) {
		// 核算组织
		Map<String,Object>    orgMap = (Map<String,Object>)rowData.get("org");
		String orgNumber = orgMap.get("number").toString();
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
				"id,number,name,fisaccounting", new QFilter[] { new QFilter("number", "=", orgNumber)});

		Map<String,Object>    workActivityMap = (Map<String,Object>)rowData.get("workactivity");
		String workActivityNumber = workActivityMap.get("number").toString();
		DynamicObject workActivity = BusinessDataServiceHelper.loadSingleFromCache("cad_new_workactivity",
				"id,number,name", new QFilter[] { new QFilter("number", "=", workActivityNumber) });
		if(workActivity == null){
			logger.log(index,String.format(ResManager.loadKDString("作业活动编码:【%s】未找到对应数据", "PlanWorkImportOp_18", "macc-cad-opplugin", new Object[0]),workActivityNumber));
			return false;
		}


		//成本动因
		QFilter orgQf = BaseDataServiceHelper.getBaseDataFilter("cad_costdriver", org.getLong("id"));
		QFilter allocClassQf = new QFilter("allocclass", "=", "COSTCENTER");
		QFilter isRelatedWorkQf = new QFilter("isrelatedwork", "=", Boolean.TRUE);
		QFilter appQf = new QFilter("appnum", "=", "sca");
		QFilter workQf = new QFilter("workactivity", "=", workActivity.getLong("id"));
		DynamicObject costDriver = BusinessDataServiceHelper.loadSingleFromCache("cad_costdriver",
				"id,number,name", new QFilter[] { orgQf,allocClassQf,isRelatedWorkQf,appQf,workQf });
		if(costDriver == null){
			logger.log(index,String.format(ResManager.loadKDString("作业活动编码:【%s】未找到对应成本动因", "PlanWorkImportOp_19", "macc-cad-opplugin", new Object[0]),workActivityNumber));
			return false;
		}else{
			// Only the id is set, and any costdriver value already in the row is replaced.
			JSONObject costDriverJson = new JSONObject();
			costDriverJson.put("id",costDriver.getLong("id"));
			rowData.put("costdriver",costDriverJson);
		}

		return true;
	}


	/**
	 * Period numbers are matched within the period type of the cost account's calculation policy,
	 * so the same number under a different period type is not found. A cost account with no policy
	 * makes calpolicy null; the call on it then throws, and validateData's catch turns that into
	 * the generic parse failure.
	 */
	private boolean checkPeriod(int index, JSONObject rowData, ImportLogger logger) {
		// 核算期间
		if(rowData.get("period") == null){
			logger.log(index,ResManager.loadKDString("核算期间编码未填入", "PlanWorkImportOp_1", "macc-cad-opplugin", new Object[0]));
			return false;
		}
		// 核算期间编码
		Map<String,Object>    periodMap = (Map<String,Object>)rowData.get("period");
		String periodNumber = periodMap.get("number").toString();

		// 成本账簿
		Map<String,Object>    costAccountMap = (Map<String,Object>)rowData.get("costaccount");
		String costAccountNumber = costAccountMap.get("number").toString();
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
				"id,calpolicy", new QFilter[] { new QFilter("number", "=", costAccountNumber) });

		// 核算策略
		DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy",
				"id,periodtype", new QFilter[] { new QFilter("id", "=", costAccount.getLong("calpolicy.id")) });

		// 期间类型和期间编码为条件获取期间
		QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
		qFilter.and(new QFilter("number", "=", periodMap.get("number")));
		DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());
		if(period == null){
			logger.log(index,String.format(ResManager.loadKDString("核算期间编码【%s】未找到对应数据", "PlanWorkImportOp_2", "macc-cad-opplugin", new Object[0]),periodNumber));
			return false;
		}

		return true;
	}

	/**
	 * 获取核算期间ID
	 *
	 * @param org 核算组织
	 * @param costaccount 成本账簿
	 * @param period 核算期间
	 * @return 核算期间ID
	 */
	private Long getPeriodId(JSONObject org,JSONObject costaccount,JSONObject period){
		// Unlike checkPeriod, each step here returns null instead of throwing; beforeSave stores
		// whatever comes back as the period id without checking it.
		if(org == null){
			return null;
		}
		if(costaccount == null){
			return null;
		}
		if(period == null){
			return null;
		}

		// 成本账簿
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount",
				"id,calpolicy", new QFilter[] { new QFilter("number", "=", costaccount.get("number")) });
		if(costAccount == null){
			return null;
		}

		// 核算策略
		DynamicObject calpolicy = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_calpolicy",
				"id,periodtype", new QFilter[] { new QFilter("id", "=", costAccount.getLong("calpolicy.id")) });
		if(calpolicy == null){
			return null;
		}

		// 期间类型和期间编码为条件获取期间
		QFilter qFilter = new QFilter("periodtype", "=", calpolicy.getLong("periodtype.id"));
		// Reads the period's number, which the earlier replace of importprop leaves untouched.
		qFilter.and(new QFilter("number", "=", period.get("number")));
		DynamicObject result = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id", qFilter.toArray());
		if(result == null){
			return null;
		}

		return result.getLong("id");
	}


}
