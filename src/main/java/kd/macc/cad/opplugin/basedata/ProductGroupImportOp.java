/*
 * Screens imported product-group bills before they are saved; any bill that fails a check is
 * removed, and a failure is logged at its start row. Each bill needs a grouping basis, and for
 * basis "1" every entry needs a weight, product type and allocation type. The accounting org must
 * exist and be permitted for the current user. A supplied creating org must also be a permitted
 * org with duty "10". New imports without a creating org get the current org, and override imports
 * set import type "p" on every entry.
 */
package kd.macc.cad.opplugin.basedata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 产品组批量导入插件
 * 
 */
public class ProductGroupImportOp extends BatchImportPlugin {

	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		// Without an option map, no check runs and every bill is kept.
		Map<String, Object> option = this.ctx.getOption();
		if (option != null) {
			Object importtype = option.get("importtype");
			// The current user's permitted orgs are fetched once and reused for every bill.
			List<Long> permOrgIds = PermissionServiceHelper
					.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId())).getHasPermOrgs();
			Iterator<ImportBillData> iterator = billdatas.iterator();

			while (iterator.hasNext()) {
				ImportBillData billdata = iterator.next();
				JSONObject data = billdata.getData();
				// Set when the entry loop rejects the bill, so the outer loop skips the remaining
				// checks for it.
				Boolean flagContinue=false;
				String grouptype = data.getString("grouptype");
				if (StringUtils.isEmpty(grouptype)) {
					logger.log(billdata.getStartIndex(), String
							.format(ResManager.loadKDString("导入失败，请填写分组依据。", "ProductGroupImportOp_0", "macc-cad-opplugin"))).fail();
					// Removing through the iterator drops the bill from the list being saved
					// without disturbing the loop.
					iterator.remove();
					continue;
				}
				if ("1".equals(grouptype)) {
					JSONArray entryentity = data.getJSONArray("entryentity");
					// One entry missing its weight, product type or allocation type rejects the
					// whole bill. An absent entryentity has no entry to check.
					for (int i = 0; entryentity != null && i < entryentity.size(); i++) {
						JSONObject jsonObject = entryentity.getJSONObject(i);
						Object producttype = jsonObject.get("producttype");
						Object alloctype = jsonObject.get("alloctype");
						Object weight = jsonObject.get("weight");
						if (weight == null || producttype==null || alloctype == null ) {
							logger.log(billdata.getStartIndex(), String.format(ResManager
									.loadKDString("分组依据为主联副时，产品类型、分配类型及分配权重是必填项。", "ProductGroupImportOp_1", "macc-cad-opplugin")))
									.fail();
							iterator.remove();
							flagContinue=true;
							break;
						}
					}
					if (flagContinue) {
						continue;
					}
				}
				
				JSONObject calorg = data.getJSONObject("calorg");
				if (calorg != null) {
					String orgNumber = calorg.getString("number");

					// checkOrgPermt returns true on rejection, so this branch means the org is
					// missing or not permitted.
					if (checkOrgPermt(permOrgIds, orgNumber)) {
						logger.log(billdata.getStartIndex(), String.format(
								ResManager.loadKDString("用户没有组织“%s”的权限，请检查。", "ProductGroupImportOp_2", "macc-cad-opplugin"), orgNumber)).fail();
						iterator.remove();
						continue;
					}
					JSONObject createorg = data.getJSONObject("createorg");
					if (createorg != null) {
						String createOrgNumber = createorg.getString("number");
						// Creating orgs are checked only against the permitted orgs that carry
						// duty "10". If both lists are empty, every org with that duty is allowed;
						// permitted orgs none of which carry that duty allow no creating org.
						List<Long> orgIds = OrgUnitServiceHelper.filterOrgDuty(permOrgIds, "10");
						if (CadEmptyUtils.isEmpty(permOrgIds) && CadEmptyUtils.isEmpty(orgIds)) {
							orgIds = OrgUnitServiceHelper.getAllOrg("10");
						}

						// An empty filtered list rejects the creating org outright, without a
						// lookup.
						if (CadEmptyUtils.isEmpty(orgIds) || checkOrgPermt(orgIds, createOrgNumber)) {
							logger.log(billdata.getStartIndex(), String.format(
									ResManager.loadKDString("用户没有组织“%s”的权限，请检查。", "ProductGroupImportOp_2", "macc-cad-opplugin"), createOrgNumber)).fail();
							iterator.remove();
							continue;
						}

					} else if("new".equals(importtype)) {//新增数据，数据上没有填写创建组织，则创建组织取自当前组织
						// The creating org is set by id ("importprop" = "id") to the org in the
						// current request context.
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("importprop", "id");
						jsonObject.put("id", RequestContext.get().getOrgId());
						data.put("createorg", jsonObject);
					} 
					// Applies to both "override" and "overridenew" imports, on every entry of the
					// bill.
					if("override".equals(importtype)||"overridenew".equals(importtype)) {// 覆盖导入时，分录的导入方式设为"p"
						JSONArray entryentity = data.getJSONArray("entryentity");
						for (int i = 0; entryentity != null && i < entryentity.size(); i++) {
							JSONObject jsonObject = entryentity.getJSONObject(i);
							jsonObject.put("importtype", "p");
						}
					}
					
				} else {
					// A bill without an accounting org is rejected whatever its import type.
					logger.log(billdata.getStartIndex(), String.format(ResManager.loadKDString("请填写核算组织。", "ProductGroupImportOp_3", "macc-cad-opplugin"))).fail();
					iterator.remove();

				}
			}
		}
	}

	/**
	 * Looks up one org key by number and returns false only when it exists and is allowed; an
	 * unknown number returns true and so counts as not permitted.
	 */
	private boolean checkOrgPermt(List<Long> permOrgIds, String number) {
		List<Object> objects = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{
				new QFilter("number", "=", number)
		},null,1);
		// 组织存在，且权限组织为空或包含该组织时视为有权限
		if (!CadEmptyUtils.isEmpty(objects)
				&& (CadEmptyUtils.isEmpty(permOrgIds) || permOrgIds.contains((Long) objects.get(0)))) {
			return false;
		}
		return true;
	}

}
