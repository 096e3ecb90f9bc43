/*
 * Checks a cost update application bill before it is saved. onPreparePropertys loads the header
 * switches, the cost types, the period and the specified-material entry fields that the validator
 * reads. The validator registered in onAddValidators checks each bill in turn and reports every
 * problem it finds. Those checks cover the two update switches, the material rows, other
 * unfinished bills on the same target cost type (a fatal error that names them), the mix of
 * tracked and untracked rows, the cost accounts behind the target cost type and the effective
 * period. The duplicate-bill check queries cad_costupdatenew; for per-component bills it compares
 * accounting keys and materials expanded from material groups.
 */
package kd.macc.cad.opplugin.costupdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * @Description 成本更新申请单-保存
 */
public class CostUpdateSaveOpPlugin extends AbstractOperationServicePlugIn {

	private static final Log logger = LogFactory.getLog(CostUpdateSaveOpPlugin.class);
	/**
	 * Entry fields that validateMatDuplicate appends, in this order, after the material or group
	 * id to build each row's comparison key; so lot and project count toward duplicates too.
	 */
	private String[] fields = {"auxprop", "configuredcode", "tracknumber", "lot", "project"};

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// The validator and helper methods read each of these keys, including targetcosttype.id
		// and period.id through the cost type and period fields, so they are requested here for
		// loading.
		fieldKeys.add("isspecifymaterial");
		fieldKeys.add("iscalccurlevel");
		fieldKeys.add("entryentity");
		fieldKeys.add("entryentity.material");
		fieldKeys.add("entryentity.matversion");
		fieldKeys.add("entryentity.auxprop");
		fieldKeys.add("entryentity.configuredcode");
		fieldKeys.add("entryentity.tracknumber");
		fieldKeys.add("entryentity.lot");
		fieldKeys.add("entryentity.project");
		fieldKeys.add("entryentity.matgrp");
		fieldKeys.add("srccosttype");
		fieldKeys.add("targetcosttype");
		fieldKeys.add("updatestatus");
		fieldKeys.add("effectperiod");
		fieldKeys.add("isallupdate");
		fieldKeys.add("period");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject dynamicObject = dataEntity.getDataEntity();
					DynamicObjectCollection materials = dynamicObject.getDynamicObjectCollection("entryentity");
					// The switch demands at least one row; an empty entry with the switch off
					// passes this check.
					if (dynamicObject.getBoolean("isspecifymaterial") && materials.isEmpty()) {
						addErrorMessage(dataEntity, ResManager.loadKDString("“指定物料更新”开关已打开，请至少录入一行物料，或关闭开关。", "CostUpdateSaveOpPlugin_0", "macc-cad-opplugin"));
					}
					// Filled by validateApplyBillDuplicate with the numbers of the blocking bills,
					// so the message can name them.
					Set<String> notUpdateBills = new HashSet<>(10);
					boolean isBillDupli = validateApplyBillDuplicate(dynamicObject, notUpdateBills);
					if (isBillDupli) {
						// The set is rendered as a JSON array, e.g. two blockers give ["B1","B2"]
						// in the message.
						addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("该目标成本类型已存在更新申请单%s未完成更新，不能重复申请。", "CostUpdateSaveOpPlugin_8", "macc-cad-opplugin"), SerializationUtils.toJsonString(notUpdateBills)));
					}
					boolean isDuplicate = validateMatDuplicate(materials);
					if (isDuplicate) {
						addErrorMessage(dataEntity, ResManager.loadKDString("“指定物料”分录中，“物料”、“辅助属性”、“配置号”、“跟踪号”组合存在重复，需删除重复行再保存。", "CostUpdateSaveOpPlugin_6", "macc-cad-opplugin"));
					}
					boolean isNotAllTrack = isNotAllTrack(materials);
					if (isNotAllTrack) {
						addErrorMessage(dataEntity, ResManager.loadKDString("不支持既包含有跟踪号的物料，又包含无跟踪号的物料进行更新。", "CostUpdateSaveOpPlugin_7", "macc-cad-opplugin"));
					}
					// Any tracked row makes this true, and that skips the effective-period check
					// below.
					boolean isTrackUpdate = isTrackUpdate(materials);
					List<Object> costTypeIds = new ArrayList<>(1);
					costTypeIds.add(dynamicObject.getLong("targetcosttype.id"));
					// Boolean.TRUE.equals treats a null result the same as false.
					Boolean isCostAccountMult =  CostTypeHelper.costAccountIsExistMult(costTypeIds);
					if(Boolean.TRUE.equals(isCostAccountMult)){
						addErrorMessage(dataEntity, ResManager.loadKDString("操作失败，目标成本类型对应的成本账簿存在启用多工厂和未启用多工厂同时存在的场景。", "CostUpdateSaveOpPlugin_3", "macc-cad-opplugin"));
					}
					// Row numbers in the message are 1-based, so index 0 is reported as row 1; one
					// message is added per offending row.
					for (int i = 0; i < materials.size(); i++) {
						if (materials.get(i).getDynamicObject("material") == null && materials.get(i).getDynamicObject("matgrp") == null) {
							addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败。第%s行请选择具体的物料或物料分类。", "CostUpdateSaveOpPlugin_4", "macc-cad-opplugin"), i + 1));
						}
					}
					// Both on or both off fails, so exactly one of the two switches must be on.
					if (dynamicObject.getBoolean("isspecifymaterial") == dynamicObject.getBoolean("isallupdate")) {
						addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。“指定物料更新”与“全量更新”需要一个开启，请检查成本参数设置。", "CostUpdateSaveOpPlugin_5", "macc-cad-opplugin"));
					}
					Long tarCostTypeId = dynamicObject.getLong("targetcosttype.id");
					// The period check runs only when the target cost type is set, the helper
					// returns the string "true" and no row is tracked. It is also skipped when
					// that cost type has no period ids.
					if (!CadEmptyUtils.isEmpty(tarCostTypeId)) {
						String status = CostUpdateHelper.getIsUpdateByPeriod(tarCostTypeId);
						if (Boolean.TRUE.toString().equals(status) && !isTrackUpdate) {
							List<Long> periodIds = CostUpdateHelper.getPeriodIds(tarCostTypeId);
							if (!CadEmptyUtils.isEmpty(periodIds) && !periodIds.contains(dynamicObject.getLong("period.id"))) {
								logger.info(String.format("原期间%s periodIds：%s ", dynamicObject.getLong("period.id"),
										periodIds));
								addErrorMessage(dataEntity, ResManager.loadKDString("保存失败。“生效期间”与目标成本类型对应的成本账簿期间不符，请重新选择“生效期间”。", "CostUpdateSaveOpPlugin_9", "macc-cad-opplugin"));
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Returns true as soon as one row has a non-empty track number id; null or empty rows give
	 * false.
	 */
	private boolean isTrackUpdate(DynamicObjectCollection materials) {
		if (CadEmptyUtils.isEmpty(materials)) {
			return false;
		}
		for (DynamicObject material : materials) {
			Long trackNumber = material.getLong("tracknumber.id");
			if (!CadEmptyUtils.isEmpty(trackNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only for a mix. With 3 rows of which 1 is tracked, trackIds has size 1, not 3, so the
	 * result is true. With 0 or 3 tracked rows the result is false, and an empty entry returns
	 * false at once.
	 */
	private boolean isNotAllTrack(DynamicObjectCollection materials) {
		int size = materials.size();
		if (size == 0) {
			return false;
		}
		List<Long> trackIds = new ArrayList<>(size);
		for (DynamicObject material : materials) {
			Long trackNumber = material.getLong("tracknumber.id");
			if (!CadEmptyUtils.isEmpty(trackNumber)) {
				trackIds.add(trackNumber);
			}
		}

		if (!CadEmptyUtils.isEmpty(trackIds) && trackIds.size() != size) {
			return true;
		}
		return false;
	}

	/**
	 * Builds one string key per row and compares the number of distinct keys with the row count.
	 * Example: two rows with material 100 and the same auxiliary property give equal keys, so the
	 * set holds 1 key against 2 rows and the method returns true. It returns false immediately at
	 * the first row with neither material nor group; the row loop in the validator reports that
	 * row.
	 */
	private boolean validateMatDuplicate(DynamicObjectCollection materials) {
		if (!materials.isEmpty()) {
			Set<String> combineIds = new HashSet<>();
			for (DynamicObject material : materials) {
				DynamicObject mat = material.getDynamicObject("material");
				// A row without a material falls back to its material group, so group rows are
				// keyed by the group id.
				mat = mat != null ? mat : material.getDynamicObject("matgrp");
				if (CadEmptyUtils.isEmpty(mat)) {
					return false;
				}
				StringBuilder sg = new StringBuilder();
				sg.append(mat.getPkValue().toString());
				for (String field : fields) {
					switch (field) {
						case "auxprop":
						case "configuredcode":
						case "tracknumber":
						case "project":
							DynamicObject dy = material.getDynamicObject(field);
							if (dy != null) {
								sg.append(dy.getPkValue().toString());
							}
							break;
						case "lot":
							sg.append(material.getString(field));
							break;
						default:
							break;
					}
				}
				combineIds.add(sg.toString());
			}
			return materials.size() != combineIds.size();
		}
		return false;
	}

	/**
	 * 校验申请单是否存在 指定物料在未更新结束前，不允许对相同物料再进行申请，
	 * 全量更新则要求针对同一目标成本类型未更新结束的不允许再申请
	 *
	 * @param notUpdateBills  返回未更新完成的单据编号
	 */
	private boolean validateApplyBillDuplicate(DynamicObject updateApplyBill, Set<String> notUpdateBills) {
		// 同一目标成本类型下存在未更新的非分量申请单则不让申请
		QFilter[] filters = {new QFilter("id", QCP.not_equals, updateApplyBill.get("id")),
			new QFilter("targetcosttype", QCP.equals, updateApplyBill.getLong("targetcosttype.id")),
			new QFilter("iscalccurlevel", QCP.equals, false),
			new QFilter("updatestatus", QCP.equals, 'N')};
		// Another unfinished non-per-component bill on the same target cost type blocks any save.
		// Its bill numbers are collected with the same filters.
		if (QueryServiceHelper.exists("cad_costupdatenew", filters)) {
			if (notUpdateBills != null) {
				notUpdateBills.addAll(getNotUpdateBills(filters));
			}
			return true;
		}

		// A per-component bill is compared only against other unfinished per-component bills on
		// the same target cost type.
		if (updateApplyBill.getBoolean("iscalccurlevel")) {
			DynamicObjectCollection entrys = updateApplyBill.getDynamicObjectCollection("entryentity");
			List<Long> keyColIds = new ArrayList<>(entrys.size());
			List<Long> matIds = new ArrayList<>(16);
			Set<Long> matGrpIds = new HashSet<>(16);
			Map<String, Object> values = new HashMap<>(7);
			// Each row adds either an accounting key id (when a material is set) or a group id
			// (when only a group is set). A row with neither adds nothing.
			for (DynamicObject entry : entrys) {
				Long matId = entry.getLong("material.id");
				Long matGrpId = entry.getLong("matgrp.id");
				if (!CadEmptyUtils.isEmpty(matId)) {
					// 分量核算的校验不考虑颗粒度 构建核算键
					values.clear();
					values.put("material", entry.getLong("material.id"));
					values.put("matvers", entry.getLong("matversion.id"));
					values.put("auxproperty", entry.getLong("auxprop.id"));
					values.put("project", entry.getLong("project.id"));
					values.put("tracknumber", entry.getLong("tracknumber.id"));
					values.put("configuredcode", entry.getLong("configuredcode.id"));
					values.put("lot", entry.getString("lot"));
					// Resolves the accounting key for the row's material, version, auxiliary
					// property, project, track number, configuration and lot. Rows whose key id
					// comes back empty are left out of the comparison.
					Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), false).getId();
					if (!CadEmptyUtils.isEmpty(keyColId)) {
						keyColIds.add(keyColId);
					}
				} else if (!CadEmptyUtils.isEmpty(matGrpId)) {
					matGrpIds.add(matGrpId);
				}
			}

			// Group rows are compared by their member materials, looked up in
			// bd_materialgroupdetail.
			if (!CadEmptyUtils.isEmpty(matGrpIds)) {
				filters = new QFilter[]{new QFilter("group.masterid", QCP.in, matGrpIds)};
				DynamicObjectCollection matGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material", filters);
				matGroups.forEach(p -> matIds.add(p.getLong("material")));
			}

			List<Long> existsKeyColIds = new ArrayList<>(16);
			List<Long> existsMatIds = new ArrayList<>(16);
			// The set is reused to collect the other bills' groups, so from here it no longer
			// holds this bill's groups.
			matGrpIds.clear();
			filters = new QFilter[]{new QFilter("id", QCP.not_equals, updateApplyBill.get("id")),
					new QFilter("targetcosttype", QCP.equals, updateApplyBill.getLong("targetcosttype.id")),
					new QFilter("updatestatus", QCP.equals, 'N'),
					new QFilter("iscalccurlevel", QCP.equals, "1")};
			String selectFields = "entryentity.material material,entryentity.matversion matversion,entryentity.matgrp matgrp,entryentity.auxprop auxprop,entryentity.configuredcode configuredcode," +
					"entryentity.tracknumber tracknumber,entryentity.lot lot,entryentity.project project";
			DynamicObjectCollection datas = QueryServiceHelper.query("cad_costupdatenew", selectFields, filters);

			// The other bills' entry rows are split the same way as this bill's rows: accounting
			// keys for material rows, group ids for group rows.
			for (DynamicObject data : datas) {
				Long matId = data.getLong("material");
				Long matGrpId = data.getLong("matgrp");
				if (!CadEmptyUtils.isEmpty(matId)) {
					values.clear();
					values.put("material", data.getLong("material"));
					values.put("matvers", data.getLong("matversion"));
					values.put("auxproperty", data.getLong("auxprop"));
					values.put("project", data.getLong("project"));
					values.put("tracknumber", data.getLong("tracknumber"));
					values.put("configuredcode", data.getLong("configuredcode"));
					values.put("lot", data.getString("lot"));
					Long keyColId = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), false).getId();
					if (!CadEmptyUtils.isEmpty(keyColId)) {
						existsKeyColIds.add(keyColId);
					}
				} else if (!CadEmptyUtils.isEmpty(matGrpId)) {
					matGrpIds.add(matGrpId);
				}
			}

			// The other bills' groups are expanded into their member materials, just as this
			// bill's groups were.
			if (!CadEmptyUtils.isEmpty(matGrpIds)) {
				filters = new QFilter[]{new QFilter("group.masterid", QCP.in, matGrpIds)};
				DynamicObjectCollection matGroups = QueryServiceHelper.query("bd_materialgroupdetail", "material", filters);
				matGroups.forEach(p -> existsMatIds.add(p.getLong("material")));
			}

			// Material rows are matched only against material rows of the other bills. The first
			// shared key id reports a conflict, and the bill numbers are found through the join in
			// the second getNotUpdateBills.
			for (Long keyColId : keyColIds) {
				if (existsKeyColIds.contains(keyColId)) {
					if (notUpdateBills != null) {
						notUpdateBills.addAll(getNotUpdateBills(updateApplyBill.getLong("id"),
								updateApplyBill.getLong("targetcosttype.id"), existsKeyColIds, existsMatIds));
					}
					return true;
				}
			}

			// Group-expanded materials are matched only against the other bills' group-expanded
			// materials. Any overlap is a conflict.
			for (Long matId : matIds) {
				if (existsMatIds.contains(matId)) {
					if (notUpdateBills != null) {
						// Lists the unfinished bills on the same target cost type whose material
						// group rows hold the group-expanded materials.
						QFilter filter = new QFilter("entryentity.matgrp", QCP.in, matGrpIds);
						QFilter targetFilter = new QFilter("targetcosttype", QCP.equals, updateApplyBill.getLong("targetcosttype.id"));
						QFilter statusFilter = new QFilter("updatestatus", QCP.equals, 'N');
						QFilter idFilter = new QFilter("id", QCP.not_equals, updateApplyBill.get("id"));
						notUpdateBills.addAll(getNotUpdateBills(new QFilter[]{filter, targetFilter, statusFilter, idFilter}));
					}
					return true;
				}
			}
		} else {
			// A bill that is not per-component is blocked by any other unfinished bill on the same
			// target cost type, whether per-component or not.
			QFilter targetFilter = new QFilter("targetcosttype", QCP.equals, updateApplyBill.getLong("targetcosttype.id"));
			QFilter statusFilter = new QFilter("updatestatus", QCP.equals, 'N');
			QFilter idFilter = new QFilter("id", QCP.not_equals, updateApplyBill.get("id"));
			if (QueryServiceHelper.exists("cad_costupdatenew", new QFilter[]{targetFilter, statusFilter, idFilter})) {
				if (notUpdateBills != null) {
					notUpdateBills.addAll(getNotUpdateBills(new QFilter[]{targetFilter, statusFilter, idFilter}));
				}
				return true;
			}
		}
		// No blocking bill was found, so the set stays untouched.
		return false;
	}

	/**
	 * Returns the distinct non-empty bill numbers of the bills matching the filters. The set
	 * removes repeats when several entry rows of one bill match.
	 */
	private Set<String> getNotUpdateBills(QFilter[] filters) {
		DynamicObjectCollection costUpdates = QueryServiceHelper.query("cad_costupdatenew", "billno", filters);
		Set<String> notUpdateBills = new HashSet<>(10);
		for (DynamicObject costUpdate : costUpdates) {
			String billno = costUpdate.getString("billno");
			if (!CadEmptyUtils.isEmpty(billno)) {
				notUpdateBills.add(billno);
			}
		}
		return notUpdateBills;
	}

	/**
	 * Finds the unfinished bills on the given cost type, other than the given bill, that have an
	 * entry row matching one of the given accounting keys. The existsMatIds argument is not read.
	 */
	private Set<String> getNotUpdateBills(Long id, Long costType, List<Long> existsKeyColIds, List<Long> existsMatIds) {
		QFilter targetFilter = new QFilter("targetcosttype", QCP.equals, costType);
		QFilter statusFilter = new QFilter("updatestatus", QCP.equals, 'N');
		QFilter idFilter = new QFilter("id", QCP.not_equals, id);
		DataSet costUpdates = QueryServiceHelper.queryDataSet("getNotUpdateBills",
				"cad_costupdatenew", "billno," +
						"entryentity.material material," +
						"entryentity.auxprop auxprop," +
						"entryentity.configuredcode configuredcode," +
						"entryentity.tracknumber tracknumber," +
						"entryentity.lot lot," +
						"entryentity.project project",
				new QFilter[]{targetFilter, statusFilter, idFilter}, null);

		// Loads the key records by id, renaming matvers and auxproperty so they can be joined
		// against the bill columns.
		DataSet keyColObjs = QueryServiceHelper.queryDataSet("getNotUpdateBills",
				"cad_keycol",
				"material,matvers mversion,auxproperty assist,project,tracknumber,configuredcode,lot",
				new QFilter[]{new QFilter("id", QCP.in, existsKeyColIds)}, null);

		// The inner join keeps only bill rows whose material, auxiliary property, configuration,
		// track number, project and lot all equal one key record. The material version takes no
		// part in the match.
		DataSet joined = costUpdates.join(keyColObjs, JoinType.INNER).on("material", "material")
				.on("auxprop", "assist")
				.on("configuredcode", "configuredcode")
				.on("tracknumber", "tracknumber")
				.on("project", "project")
				.on("lot", "lot")
				.select(costUpdates.getRowMeta().getFieldNames()).finish();

		Set<String> notUpdateBills = new HashSet<>(10);
		while (joined.hasNext()) {
			Row row = joined.next();
			String billno = row.getString("billno");
			if (!CadEmptyUtils.isEmpty(billno)) {
				notUpdateBills.add(billno);
			}
		}
		// All three data sets are closed after the rows are read.
		joined.close();
		keyColObjs.close();
		costUpdates.close();
		return notUpdateBills;
	}
}
