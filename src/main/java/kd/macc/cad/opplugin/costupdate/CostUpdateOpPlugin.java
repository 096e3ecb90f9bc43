/*
 * Validates a cost update bill before its operation runs, and loads the entry amount fields that
 * validation reads. The validator registered in onAddValidators handles each bill in turn. It
 * checks the header's cost accounts, then requires a nonzero price difference, then runs the
 * by-period checks, and finally caps every stored amount. Errors are added to the bill rather than
 * thrown. Some checks end the bill's validation with `continue`, while header errors and
 * synced-record errors let the later checks still run.
 */
package kd.macc.cad.opplugin.costupdate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * <p>
 * 描述：<br/>
 * 成本更新单 操作插件<br/>
 * </p>
 */
public class CostUpdateOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Adds the storage, account and product entry fields so that the ceiling checks at the end
		// of validate can read their material numbers, cost object bill numbers and amounts.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("storagecostentry.stormaterial");
		fieldKeys.add("storagecostentry.oldcost");
		fieldKeys.add("storagecostentry.newcost");
		fieldKeys.add("acctentry.acctmaterial");
		fieldKeys.add("acctentry.acctoldcost");
		fieldKeys.add("acctentry.acctnewcost");
		fieldKeys.add("productentry.costobject");
		fieldKeys.add("productentry.productcost");
		fieldKeys.add("productentry.updatedcost");
	}

	/**
	 * 添加自定义校验
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				// Upper limit with 13 integer and 10 fractional digits. Only amounts strictly
				// greater than it are reported, so a value equal to it passes.
				BigDecimal maxData = new BigDecimal("9999999999999.9999999999");
				final String tip1 = ResManager.loadKDString(
						"“库存成本信息”页签的物料编码【%1$s】金额%2$s异常，请核实后再进行成本更新。",
						"CostUpdateOpPlugin_18", "macc-cad-opplugin");
				final String tip2 = ResManager.loadKDString(
						"“生产成本信息”页签的成本核算对象编码【%1$s】金额%2$s异常，请核实后再进行成本更新。",
						"CostUpdateOpPlugin_19", "macc-cad-opplugin");
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject dynamicObject = dataEntity.getDataEntity();

					// 校验单据头
					this.checkHeadData(dataEntity);

					// 更新的物料是否有标准成本的变更
					Boolean existDiff = false;
					// Material ids are collected from every entry, even after a difference is
					// found, because the by-period queries below filter on all of them. For
					// example, diffprice values 0, 0 and 1.5 set existDiff only at the third
					// entry.
					Set<Long> matIds = new HashSet<Long>(16);
					DynamicObjectCollection costEntry = dynamicObject.getDynamicObjectCollection("costupdateentry");
					for (DynamicObject entry : costEntry) {
						matIds.add(entry.getLong("material.id"));
						if (Boolean.FALSE.equals(existDiff)
								&& BigDecimal.ZERO.compareTo(entry.getBigDecimal("diffprice")) != 0) {
							existDiff = true;
						}
					}
					// A bill whose entries all have a zero difference, or which has no entries,
					// gets this one error and skips every later check, including the amount
					// ceilings.
					if (Boolean.FALSE.equals(existDiff)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("更新失败，相关物料没有发生标准成本的变更，不需要进行标准成本更新。",
										"CostUpdateOpPlugin_2", "macc-cad-opplugin"));
						continue;
					}

					// 目标成本类型是否启用按期更新
					Long targetCostTypeId = dynamicObject.getLong("targetcosttype.id");
					// The by-period checks run only when the target cost type updates by period
					// and an effect period is filled in. Otherwise validation goes straight to the
					// amount ceilings.
					Boolean isUpdateByPeriod = CostUpdateHelper.isUpdateByPeriod(targetCostTypeId) && dynamicObject
							.getDynamicObject("effectperiod") != null;
					if (Boolean.TRUE.equals(isUpdateByPeriod)) {
						DynamicObject period = dynamicObject.getDynamicObject("effectperiod");
						// A non-empty message means some material already has a standard cost
						// effective after the period starts, so the remaining checks are skipped
						// for this bill.
						String tip = this.enableUpdateTip(targetCostTypeId, period, costEntry);
						if (!StringUtils.isEmpty(tip)) {
							this.addErrorMessage(dataEntity, tip);
							continue;
						}

						Long srcCostTypeId = dynamicObject.getLong("srccosttype.id");
						// When isUpdateCurLevel is false, an effect period whose id is below the
						// first id returned by getPeriodIds is rejected as a past period. An empty
						// id list skips this check.
						if (Boolean.FALSE.equals(CostUpdateHelper.isUpdateCurLevel(srcCostTypeId, targetCostTypeId))) {
							List<Long> periodIds = CostUpdateHelper.getPeriodIds(targetCostTypeId);
							if (!periodIds.isEmpty() && period != null && period.getLong("id") < periodIds.get(0)) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString(
										"更新失败。不能对往期的标准成本进行更新。",
										"CostUpdateOpPlugin_3", "macc-cad-opplugin"));
								continue;
							}
						}

						// 核算期间，是否存在已同步成本核算结果单（物料标准成本）
						DynamicObjectCollection notUpdates = this.getNotUpdateByCalCostRecord(targetCostTypeId, period,
								matIds);
						if (notUpdates != null) {
							DynamicObject costType = dynamicObject.getDynamicObject("targetcosttype");
							String costTypeMsg = String.format(
									ResManager.loadKDString("成本类型【%1$s/%2$s】",
											"CostUpdateOpPlugin_16", "macc-cad-opplugin"),
									costType.getString("number"), costType.getString("name"));
							String materialMsg = ResManager.loadKDString(
									"物料“%1$s/%2$s”本期已同步了“%3$s”，不允许进行成本更新。",
									"CostUpdateOpPlugin_17", "macc-cad-opplugin");

							for (DynamicObject notUpdate : notUpdates) {
								// One message per returned row, each prefixed with the target cost
								// type's number and name. A null or empty result adds nothing.
								StringBuilder sg = new StringBuilder(costTypeMsg);
								sg.append(String.format(materialMsg, notUpdate.getString("number"),
										notUpdate.getString("name"), notUpdate.getString("billno")));
								this.addErrorMessage(dataEntity, sg.toString());
							}
						}
					}

					// The storage and account entries share the material message, while the
					// product entries use the cost object message. Old and new amounts are checked
					// separately, so one row can raise two errors.
					DynamicObjectCollection storagecostentry = dynamicObject.getDynamicObjectCollection("storagecostentry");
					for (DynamicObject entry : storagecostentry) {
						BigDecimal oldCost = entry.getBigDecimal("oldcost");
						if (oldCost.compareTo(maxData) > 0) {
							this.addErrorMessage(dataEntity,
									String.format(tip1, entry.getString("stormaterial.number"), oldCost));
						}
						BigDecimal newCost = entry.getBigDecimal("newcost");
						if (newCost.compareTo(maxData) > 0) {
							this.addErrorMessage(dataEntity,
									String.format(tip1, entry.getString("stormaterial.number"), newCost));
						}
					}
					DynamicObjectCollection acctentry = dynamicObject.getDynamicObjectCollection("acctentry");
					for (DynamicObject entry : acctentry) {
						BigDecimal acctoldcost = entry.getBigDecimal("acctoldcost");
						if (acctoldcost.compareTo(maxData) > 0) {
							this.addErrorMessage(dataEntity,
									String.format(tip1, entry.getString("acctmaterial.number"), acctoldcost));
						}
						BigDecimal acctnewcost = entry.getBigDecimal("acctnewcost");
						if (acctnewcost.compareTo(maxData) > 0) {
							this.addErrorMessage(dataEntity,
									String.format(tip1, entry.getString("acctmaterial.number"), acctnewcost));
						}
					}
					DynamicObjectCollection productentry = dynamicObject.getDynamicObjectCollection("productentry");
					for (DynamicObject entry : productentry) {
						BigDecimal productcost = entry.getBigDecimal("productcost");
						if (productcost.compareTo(maxData) > 0) {
							this.addErrorMessage(dataEntity,
									String.format(tip2, entry.getString("costobject.billno"), productcost));
						}
						BigDecimal updatedcost = entry.getBigDecimal("updatedcost");
						if (updatedcost.compareTo(maxData) > 0) {
							this.addErrorMessage(dataEntity,
									String.format(tip2, entry.getString("costobject.billno"), updatedcost));
						}
					}
				}
			}

			/**
			 * 校验单据头
			 */
			private void checkHeadData(ExtendedDataEntity dataEntity) {
				// Collects the cost accounts that the target cost type is linked to through
				// cal_bd_costtypeorg rows with bizstatus "1" that are in effect now (effectdate <=
				// now < invaliddate). With no such rows it returns without any error.
				DynamicObject costUpdateEstablishedBill = dataEntity.getDataEntity();

				Long targetCostTypeId = costUpdateEstablishedBill.getLong("targetcosttype.id");
				Date date = TimeServiceHelper.now();

				QFilter[] filters = new QFilter[]{
						new QFilter("costtype", QCP.equals, targetCostTypeId),
						new QFilter("bizstatus", QCP.equals, "1"),
						new QFilter("effectdate", "<=", date),
						new QFilter("invaliddate", QCP.large_than, date)
				};
				DynamicObjectCollection costTypeOrg = QueryServiceHelper.query(
						"cal_bd_costtypeorg", "costaccount.id id,costaccount.number number,costaccount.name name", filters);
				if (costTypeOrg.isEmpty()) {
					return;
				}

				// Maps each cost account id to a "[number/name]" label for the messages. Repeated
				// ids collapse to one key.
				Map<Long, String> accountInfos = new HashMap<>(10);
				for (DynamicObject cost : costTypeOrg) {
					accountInfos.put(cost.getLong("id"), "[" + cost.getString("number") + "/" + cost.getString("name") + "]");
				}
				QFilter costaccountFilter = new QFilter("entryentity.costaccount", QCP.in, accountInfos.keySet());
				QFilter isEnableFilter = new QFilter("entryentity.isenabled", QCP.equals, Boolean.TRUE);
				DynamicObjectCollection startstdcosts = QueryServiceHelper.query("sca_startstdcost",
						"org.masterid orgid,entryentity.costaccount.id costaccountid", new QFilter[]{costaccountFilter, isEnableFilter});
				// When none of the accounts has an enabled standard-cost entry, this single
				// general error replaces the per-account messages below.
				if (CadEmptyUtils.isEmpty(startstdcosts)) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("更新失败，对应的成本账簿未启用标准成本核算。",
									"CostUpdateOpPlugin_6", "macc-cad-opplugin"));
					return;
				}

				Set<Long> costAccountIds = new HashSet<>(10);
				QFilter mainFilter = null;
				// Builds an OR of (org AND cost account) pairs, for example (org A, account 1) OR
				// (org B, account 2). Because startstdcosts is not empty here, mainFilter is never
				// null after the loop.
				for (DynamicObject startstdcost : startstdcosts) {
					Long costAccountId = startstdcost.getLong("costaccountid");
					costAccountIds.add(costAccountId);
					QFilter itemFilter = new QFilter("org", QCP.equals, startstdcost.get("orgid"));
					itemFilter.and(new QFilter("entry.costaccount", QCP.equals, costAccountId));
					if (mainFilter == null) {
						mainFilter = itemFilter;
					} else {
						mainFilter.or(itemFilter);
					}
				}
				Set<Long> sysCtrlCostAccount = new HashSet<>(10);
				DynamicObjectCollection sysCtrlInfos = QueryServiceHelper.query("cal_sysctrlentity",
						"entry.costaccount.id costaccountid", new QFilter[]{mainFilter});
				if (CadEmptyUtils.isEmpty(sysCtrlInfos)) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("成本账簿在“核算期间设置”未设置或未启用。",
							"CostUpdateOpPlugin_7", "macc-cad-opplugin"));
					return;
				}
				// Every account found in the period settings is collected, even though only pairs
				// from sca_startstdcost were queried.
				sysCtrlInfos.forEach(p -> sysCtrlCostAccount.add(p.getLong("costaccountid")));

				final String tip3 = ResManager.loadKDString("更新失败，成本账簿%s未启用标准成本核算。",
						"CostUpdateOpPlugin_8", "macc-cad-opplugin");
				final String tip4 = ResManager.loadKDString("更新失败。成本账簿%s在“核算期间设置”未设置或未启用。",
						"CostUpdateOpPlugin_9", "macc-cad-opplugin");
				// An account without an enabled standard-cost entry is never in the
				// period-settings query, so it gets both messages. For example, with accounts 1
				// and 2 linked and only account 1 enabled, account 2 is reported twice.
				for (Map.Entry<Long, String> entry : accountInfos.entrySet()) {
					if (!costAccountIds.contains(entry.getKey())) {
						this.addErrorMessage(dataEntity, String.format(tip3, entry.getValue()));
					}
					if (!sysCtrlCostAccount.contains(entry.getKey())) {
						this.addErrorMessage(dataEntity, String.format(tip4, entry.getValue()));
					}
				}
			}

			/**
			 * 启用按期更新的成本类型时，只能更新生效期间大于等于当前标准成本的数据
			 */
			private String enableUpdateTip(Long costTypeId, DynamicObject period, DynamicObjectCollection costEntrys) {
				// Returns null when no blocking cost is found. It returns a message when there are
				// no materials, when there is no period, or when any listed material has a cost
				// record of the cost type that takes effect after the period begins.
				Set<Long> matIds = new HashSet<Long>(16);
				costEntrys.forEach(p -> matIds.add(p.getLong("material.id")));
				if (matIds.isEmpty()) {
					return ResManager.loadKDString("更新失败。没有待更新物料，不可以更新。",
							"CostUpdateOpPlugin_10", "macc-cad-opplugin");
				}
				if (period == null) {
					return ResManager.loadKDString("更新失败。按期更新，无生效期间，不可以更新。",
							"CostUpdateOpPlugin_11", "macc-cad-opplugin");
				}

				QFilter[] filters = new QFilter[]{
						new QFilter("costtype", QCP.equals, costTypeId),
						new QFilter("material", QCP.in, matIds),
						new QFilter("effectdate", QCP.large_than, period.getDate("begindate"))
				};

				DynamicObjectCollection matCostInfos = QueryServiceHelper.query(
						"cad_matcostinfo", "material.number,material.name", filters);
				if (matCostInfos.isEmpty()) {
					return null;
				}
				StringBuilder sg = new StringBuilder(ResManager.loadKDString("更新失败。待更新物料中的",
						"CostUpdateOpPlugin_12", "macc-cad-opplugin"));
				// Each matching record is appended, so a material with several later cost records
				// is listed several times.
				for (DynamicObject matCostInfo : matCostInfos) {
					sg.append(String.format("【%s/%s】", matCostInfo.getString("material.number"),
							matCostInfo.getString("material.name")));
				}
				sg.append(ResManager.loadKDString("存在大于生效期间的标准成本，不允许按期进行标准成本更新。",
						"CostUpdateOpPlugin_13", "macc-cad-opplugin"));
				return sg.toString();
			}

			/**
			 * 取得本期已同步成本核算结果单的物料
			 */
			private DynamicObjectCollection getNotUpdateByCalCostRecord(Long costTypeId, DynamicObject period, Set<Long> matIds) {
				// Null is returned when there is no period, when the period dates are not exactly
				// two, or when no cost type org row matches. The caller treats null as nothing to
				// report.
				if (period == null) {
					return null;
				}

				Date[] dates = PeriodHelper.getPeriodStartAndEndTime(Long.parseLong(period.getPkValue().toString()));
				if (dates == null || dates.length != 2) {
					return null;
				}

				// Effectiveness is judged at the period's start date here, whereas checkHeadData
				// uses the current time.
				Date date = dates[0];
				QFilter[] filters = new QFilter[]{
						new QFilter("costtype", QCP.equals, costTypeId),
						new QFilter("bizstatus", QCP.equals, "1"),
						new QFilter("effectdate", "<=", date),
						new QFilter("invaliddate", QCP.large_than, date)
				};
				DynamicObjectCollection costTypeOrgs = QueryServiceHelper.query(
						"cal_bd_costtypeorg", "calorg,costaccount,storageorgunit", filters);

				QFilter filter = null;
				for (DynamicObject costTypeOrg : costTypeOrgs) {
					QFilter f = new QFilter("calorg", QCP.equals, costTypeOrg.getLong("calorg"));
					f.and("costaccount", QCP.equals, costTypeOrg.getLong("costaccount"));
					// The storage org is added only when it is set and positive. Otherwise the row
					// matches any storage org under that calc org and cost account.
					if (costTypeOrg.get("storageorgunit") != null && costTypeOrg.getLong("storageorgunit") > 0) {
						f.and("storageorgunit", QCP.equals, costTypeOrg.getLong("storageorgunit"));
					}
					if (filter == null) {
						filter = f;
					} else {
						filter.or(f);
					}
				}
				if (filter == null) {
					return null;
				}

				// Matches cost records of this period or a later one (by primary key) with
				// billstatus "C" whose entries have accounttype "D" and a material from the bill.
				// Each matching entry is a separate row.
				filters = new QFilter[]{
						filter,
						new QFilter("period", ">=", period.getPkValue()),
						new QFilter("entry.material", QCP.in, matIds),
						new QFilter("billstatus", QCP.equals, "C"),
						new QFilter("entry.accounttype", QCP.equals, "D")
				};
				// The material number and name are aliased to "number" and "name", which is how
				// validate reads them when building messages.
				return QueryServiceHelper.query(
						"cal_costrecord", "billno,entry.material.number number,entry.material.name name", filters);
			}
		});
	}

}
