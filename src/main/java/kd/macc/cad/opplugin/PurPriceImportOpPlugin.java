/*
 * Fills in missing cost element and subelement values on imported price list entries before the
 * bills are saved. A first pass collects the material and cost type numbers of all bills and
 * resolves them to ids, one query each. A second pass keeps the bills that have some entry without
 * a subelement and groups them by cost type id. For each cost type, the first accounting
 * organization is used to fetch each material's default element and subelement ids. Their number
 * and name are written as JSON into the empty entries. Loaded element and subelement objects are
 * cached in maps shared across cost types.
 */
package kd.macc.cad.opplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 物料标准成本价目表-导入插件
 */
public class PurPriceImportOpPlugin extends BatchImportPlugin {

	/**
	 * Inside fillSubElementInfo, logger refers to this field. beforeSave's ImportLogger parameter
	 * only shadows it within beforeSave itself.
	 */
	private Log logger = LogFactory.getLog(PurPriceImportOpPlugin.class);

	/**
	 * The parent's beforeSave runs first, then the entries are filled in the same JSON objects
	 * that will be saved.
	 */
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		super.beforeSave(billdatas, logger);
		this.fillSubElementInfo(billdatas);
	}

	/**
	 * 填充成本要素、子成本要素信息<br>
	 * 
	 * @param billdatas
	 */
	private void fillSubElementInfo(List<ImportBillData> billdatas) {
		// The sets remove repeated numbers, so each material and cost type number is queried once
		// however many bills share it.
		Set<String> materialNums = Sets.newHashSetWithExpectedSize(10);
		Set<String> costtypeNums = Sets.newHashSetWithExpectedSize(10);
		for (ImportBillData billdata : billdatas) {
			JSONObject obj = billdata.getData();
			// 物料
			JSONObject jsonObj = obj.getJSONObject("material");
			if (jsonObj != null) {
				String materialNum = jsonObj.getString("number");
				materialNums.add(materialNum);
			}
			// 核算成本类型
			JSONObject costtypeObj = obj.getJSONObject("costtype");
			if (costtypeObj != null) {
				String costtypeNum = costtypeObj.getString("number");
				costtypeNums.add(costtypeNum);
			}
		}

		Map<String, Long> materialMap = getMaterialId(materialNums);
		Map<String, Long> costtypeMap = getCostTypeId(costtypeNums);

		Set<Long> materialIds = Sets.newHashSetWithExpectedSize(10);
		Map<Long, List<ImportBillData>> costTypeDynMap = Maps.newHashMapWithExpectedSize(10);
		int size = 0;
		// isHasElement starts true and turns false if any entry lacks a subelement key. Bills with
		// no entries, or with every entry filled, are skipped. For example, a bill with three
		// entries where one has no subelement is queued.
		for (ImportBillData billdata : billdatas) {
			JSONObject obj = billdata.getData();
			JSONArray entryentity = obj.getJSONArray("entryentity");
			boolean isHasElement = true;
			if (entryentity != null && !entryentity.isEmpty()) {
				for (int i = 0; i < entryentity.size(); i++) {
					JSONObject entryobj = entryentity.getJSONObject(i);
					if (!entryobj.containsKey("subelement")) {
						// 子成本要素为空
						isHasElement = false;
					}
				}
			}
			if (isHasElement) {
				// 分录都已填写子成本要素，跳过
				continue;
			}
			JSONObject costtypeObj = obj.getJSONObject("costtype");
			if (costtypeObj == null) {
				// 核算成本类型为空，跳过
				continue;
			}
			JSONObject materialObj = obj.getJSONObject("material");
			if (materialObj == null) {
				// 物料为空，跳过
				continue;
			}
			Long costtypeId = costtypeMap.get(costtypeObj.getString("number"));
			Long materialId = materialMap.get(materialObj.getString("number"));
			// A number with no matching id in either lookup map leaves the id empty, and the bill
			// is skipped.
			if (CadEmptyUtils.isEmpty(costtypeId) || CadEmptyUtils.isEmpty(materialId)) {
				// 核算成本类型或物料为空，跳过
				continue;
			}
			// materialIds gathers the materials of all queued bills across all cost types, and the
			// full set is passed to every cost type's lookup.
			materialIds.add(materialId);
			costTypeDynMap.computeIfAbsent(costtypeId, t -> new ArrayList<>()).add(billdata);
			size++;
		}
		logger.info("物料标准成本价目表-填充子要素的单据数：{}", size);
		Map<Long, DynamicObject> subelementMap = Maps.newHashMapWithExpectedSize(10);
		Map<Long, DynamicObject> elementMap = Maps.newHashMapWithExpectedSize(10);
		for(Map.Entry<Long,List<ImportBillData>> entry : costTypeDynMap.entrySet()){
			// 根据核算成本类型查询核算组织
			List<Long> orgIds = CostTypeHelper.getOrgByCostType(entry.getKey());
			// A cost type with no organization is skipped; the other cost types are still filled.
			if(CadEmptyUtils.isEmpty(orgIds)) {
				continue;
			}			
			// Only the first organization of the cost type is used. The returned array is read as
			// element id at index 0 and subelement id at index 1, matching the cad_element and
			// cad_subelement loads below.
			Map<Long, Long[]> materialToEleMap = ElementHelper.getDefSubEles(orgIds.get(0), materialIds, true);

			for (ImportBillData data : entry.getValue()) {
				JSONObject obj = data.getData();
				JSONArray entryentity = obj.getJSONArray("entryentity");
				// 物料
				JSONObject materialObj = obj.getJSONObject("material");
				// Only bills with a non-null material and a non-empty entry list reach this group,
				// so neither value is null here.
				Long materialId = materialMap.get(materialObj.getString("number"));
				for (int i = 0; i < entryentity.size(); i++) {
					JSONObject entryobj = entryentity.getJSONObject(i);
					// Only entries without a subelement key are filled; entries the user already
					// filled are left unchanged.
					if (entryobj.containsKey("subelement")) {
						// 子成本要素不为空
						continue;
					}
					Long[] eleArr = materialToEleMap.get(materialId);
					if(eleArr == null) {
						continue;
					}
					// The cache maps keep each subelement and element loaded once for all bills
					// and cost types that share it.
					DynamicObject subElement = subelementMap.get(eleArr[1]);
					if(subElement == null) {
						subElement = BusinessDataServiceHelper.loadSingleFromCache(eleArr[1], "cad_subelement");
						subelementMap.put(eleArr[1], subElement);
					}

					if (subElement != null) {
						DynamicObject elementDyn = elementMap.get(eleArr[0]);
						if(elementDyn == null) {
							elementDyn = BusinessDataServiceHelper.loadSingleFromCache(eleArr[0], "cad_element");
							elementMap.put(eleArr[0], elementDyn);
						}
						// An entry gets both values or neither: if either object fails to load,
						// the entry is left empty.
						if (elementDyn != null) {
							JSONObject subelement = new JSONObject();
							// References are written as number plus name, with importprop marking
							// number as the property to match on, as the existing note says.
							subelement.put("importprop", "number");// importprop值为number
							subelement.put("number", subElement.getString("number"));
							subelement.put("name", subElement.getString("name"));
							entryobj.put("subelement", subelement);

							JSONObject element = new JSONObject();
							element.put("importprop", "number");// importprop值为number
							element.put("number", elementDyn.getString("number"));
							element.put("name", elementDyn.getString("name"));
							entryobj.put("element", element);
						}
					}
				}
			}

		}
	}

	/**
	 * 根据编码查询物料id
	 */
	private Map<String, Long> getMaterialId(Set<String> numbers){
		// Builds a map from material number to id using an IN filter on bd_material. If two rows
		// share a number, the later row overwrites the earlier one.
		Map<String, Long> materialMap = Maps.newHashMapWithExpectedSize(10);
		QFilter filter = new QFilter("number", QCP.in, numbers);
		DataSet ds = QueryServiceHelper.queryDataSet("material", "bd_material", "number,id", filter.toArray(), null);
		for (Row row : ds) {
			materialMap.put(row.getString("number"), row.getLong("id"));
		}
		return materialMap;
	}
	
	/**
	 * 根据编码查询成本类型id
	 */	
	private Map<String, Long> getCostTypeId(Set<String> numbers){
		// Builds a map from number to id in the same way, reading cad_costtype.
		Map<String, Long> costtypeMap = Maps.newHashMapWithExpectedSize(10);
		QFilter filter = new QFilter("number", QCP.in, numbers);
		DataSet ds = QueryServiceHelper.queryDataSet("material", "cad_costtype", "number,id", filter.toArray(), null);
		for (Row row : ds) {
			costtypeMap.put(row.getString("number"), row.getLong("id"));
		}
		return costtypeMap;
	}

}
