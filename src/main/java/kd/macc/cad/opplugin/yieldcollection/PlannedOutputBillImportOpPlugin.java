/*
 * Checks each Excel row before it is imported as a planned output quantity bill, and rejects the
 * row at the first failed check. The checks run in this order: the cost center must exist, the
 * cost center must have an accounting org, the center must have an accounting rule, the Excel
 * accounting org must match the center's org, and the cost object must belong to the same cost
 * center. A production org is also required when the org runs several factories and the rule's
 * business type is BIZTYPE_RO. Each failure sets msg and returns false. The finally block then
 * writes msg into importlogs, so each rejected row gets exactly one log entry.
 */
package kd.macc.cad.opplugin.yieldcollection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 计划生产数量-Excel引入操作执行插件
 */
public class PlannedOutputBillImportOpPlugin implements IImportPlugin {

	/**
	 * Instance logger, shared by beforeImportData and getCostCenter.
	 */
	private Log logger = LogFactory.getLog(PlannedOutputBillImportOpPlugin.class);

	/**
	 * The source flag is written before any check, so the row carries "1" whether or not it
	 * passes; the save plugin validates dates only for rows whose source is "0".
	 */
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		// 来源标识
		data.put("source", "1");
		String msg = null;
		try {
			if (data.get("costcenter") == null) {
				msg = ResManager.loadKDString("成本中心编号为空。", "PlannedOutputBillImportOpPlugin_0", "macc-cad-opplugin");
				return false;
			}
			// 校验成本中心是否存在或可用
			DynamicObject costCenter = getCostCenter(data);
			if (costCenter == null) {
				msg = ResManager.loadKDString("成本中心不存在或不可用。", "PlannedOutputBillImportOpPlugin_1", "macc-cad-opplugin");
				return false;
			}
			// 校验成本中心是否维护了核算组织
			Object orgId = costCenter.get("accountorg");
			if (orgId == null) {
				msg = ResManager.loadKDString("成本中心没有对应的核算组织，请先设置。", "PlannedOutputBillImportOpPlugin_2", "macc-cad-opplugin");
				return false;
			}
			// The rule is found by the center's accounting org id and the center id, and its
			// biztype is read again further down.
			DynamicObject rule = CostObjectHelper.getRuleBy(orgId, costCenter.get("id"));
			if (rule == null) {
				msg = ResManager.loadKDString("该成本中心没有可用的核算规则，请先配置。", "PlannedOutputBillImportOpPlugin_3", "macc-cad-opplugin");
				return false;
			}

			List<QFilter> filters = new ArrayList<>();
			// 获取Excel中核算组织的值
			HashMap<String, Object> accountOrgMap = data.get("accountorg") == null ? null
					: JSONUtils.cast(data.get("accountorg").toString(), HashMap.class);
			if (accountOrgMap == null || CadEmptyUtils.isEmpty(accountOrgMap)) {
				msg = ResManager.loadKDString("核算组织为空。", "PlannedOutputBillImportOpPlugin_4", "macc-cad-opplugin");
				return false;
			}
			// 校验核算组织是否存在或可用
			filters.add(new QFilter("number", "=", accountOrgMap.get("number")));
			filters.add(new QFilter("status", "=", "C"));
			filters.add(new QFilter("enable", "=", Boolean.TRUE));
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filters.toArray(new QFilter[0]));
			// Looks up an enabled org with status C by the Excel number, then compares ids as
			// strings, because orgId is an untyped Object. For example, a center org of 100 and a
			// found id of "100" match; no org found fails the row the same way a mismatch does.
			if (org == null || !orgId.toString().equals(org.getString("id"))) {
				// 如果Excel中核算组织不等于成本中心的核算组织，则反馈错误
				msg = ResManager.loadKDString("核算组织与成本中心对应的核算组织不匹配，请检查。", "PlannedOutputBillImportOpPlugin_5", "macc-cad-opplugin");
				return false;
			}
			// 校验成本中心与成本核算对象对应的成本中心是否相同
			HashMap<String, Object> costObjectMap = data.get("costobject") == null ? null
					: JSONUtils.cast(data.get("costobject").toString(), HashMap.class);
			if (costObjectMap == null || CadEmptyUtils.isEmpty(costObjectMap)) {
				msg = ResManager.loadKDString("成本核算对象为空。", "PlannedOutputBillImportOpPlugin_6", "macc-cad-opplugin");
				return false;
			}
			// Clears the org filters so they do not carry over into the cost object query.
			filters.clear();
			filters.add(new QFilter("billno", "=", costObjectMap.get("billno")));
			// 获取成本核算对象
			DynamicObject costObjectDyo = QueryServiceHelper.queryOne("cad_costobject", "id,costcenter",
					filters.toArray(new QFilter[0]));
			// Cost center ids are compared as longs; a cost object number that finds no row fails
			// with the same message as a mismatch.
			if (costObjectDyo == null || costCenter.getLong("id") != costObjectDyo.getLong("costcenter")) {
				msg = ResManager.loadKDString("成本中心与成本核算对象对应的成本中心不匹配，请检查。", "PlannedOutputBillImportOpPlugin_7", "macc-cad-opplugin");
				return false;
			}
			// 核算组织启用多工厂且核算规则业务类型为BIZTYPE_RO时，校验是否设置了生产组织
			String bizTypeStr = rule.getString("biztype");
			// orgId goes through String.valueOf before Long.parseLong; a non-numeric value throws
			// and ends in the catch block.
			boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(orgId)));
			if (orgEnableMultiFactory && CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
				Object manuOrgValue = data.get("manuorg");
				HashMap<String, Object> manuOrg = manuOrgValue == null ? null
						: JSONUtils.cast(manuOrgValue.toString(), HashMap.class);
				// A manuorg map that is missing or has a blank number fails only under the
				// multi-factory and BIZTYPE_RO condition above.
				if (manuOrg == null || StringUtils.isBlank(manuOrg.get("number"))) {
					msg = ResManager.loadKDString("请设置生产组织。", "PlannedOutputBillImportOpPlugin_8", "macc-cad-opplugin");
					return false;
				}
			}
		} catch (Exception e) {
			// The exception text becomes the log entry; if that text is empty, nothing is logged,
			// but the row is still rejected.
			msg = e.getMessage();
			logger.error("成本核算对象Excel引入-引入前校验错误：", e);
			return false;
		}finally {
			if (StringUtils.isNotEmpty(msg)) {
				ImportLogger.ImportLog log = new ImportLogger.ImportLog(msg);
				importlogs.add(log);
			}
		}
		// When every check passes msg stays null, so finally adds no log and the interface default
		// decides the result.
		return IImportPlugin.super.beforeImportData(data, option, importlogs);
	}

	/**
	 * 获取成本中心
	 */
	private DynamicObject getCostCenter(Map<String, Object> data) {
		// A parse failure is only logged, and ccMap stays null, so the caller reports "cost center
		// does not exist or is unavailable".
		HashMap<String, Object> ccMap = null;
		try {
			ccMap = JSONUtils.cast(data.get("costcenter").toString(), HashMap.class);
		} catch (IOException e) {
			logger.error("成本核算对象Excel引入-获取成本中心集合错误：", e);
		}
		if (ccMap == null) {
			return null;
		}
		QFilter acctFilter = new QFilter("number", "=", ccMap.get("number"));
		QFilter enableFilter = new QFilter("enable", "=", true);
		QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);

		return QueryServiceHelper.queryOne("bos_costcenter", "id,accountorg",
				new QFilter[] { acctFilter, enableFilter, orgdutyFilter });
	}
}
