/*
 * Validates and imports cost-object rows from an Excel sheet. beforeImportData checks one row: the
 * cost center, its accounting org, the accounting rule and the material. For work-order rules it
 * also checks the source order, then builds the bill number the row would produce and rejects the
 * row if a cost object with that number already exists for the org and cost center. importData
 * resolves the same cost center, rule and material again. It builds a save item through
 * CostObjectHelper, either from a work order or from the material plus parameters, fills in the
 * remaining fields, saves it and returns the new id. setAuxptyParams turns the row's auxiliary
 * properties into a flexible auxiliary-property record, reusing a stored one or creating it.
 */
package kd.macc.cad.opplugin.costobject;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.DateUtils;

/**
 * @Title: CostObjectImportPlugin
 * @Description: 核算对象Excel引入
 */
public class CostObjectImportPlugin implements IImportPlugin {
	    
	/**
	 * Shared by all methods for error traces and the start and end messages of importData.
	 */
	private Log logger = LogFactory.getLog(CostObjectImportPlugin.class);
	@SuppressWarnings("unchecked")
	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLog> importlogs) {
		// Each failure branch only sets this message and returns false; the finally block turns
		// any non-empty message into one ImportLog entry.
		String msg = null;
		
		try {
			
			// 检查成本中心
			if(data.get("costcenter") == null) {
				msg = ResManager.loadKDString("成本中心编码为空。","CostObjectImportPlugin_15","macc-cad-opplugin", new Object[0]);
				return false;
			}
			
			// Parses the costcenter cell as JSON and queries an enabled cost center by its number;
			// only the id and accountorg are fetched here.
			DynamicObject costCenter = getCostCenter(data);
			
			if (costCenter == null) {
				msg = ResManager.loadKDString("成本中心不存在或不可用。","CostObjectImportPlugin_0","macc-cad-opplugin", new Object[0]);
				return false;
			}
			
			// 核算组织
			Object orgId = costCenter.get("accountorg");
			if (orgId == null) {
				msg = ResManager.loadKDString("成本中心没有对应的核算组织，请先设置。","CostObjectImportPlugin_1","macc-cad-opplugin", new Object[0]);
				return false;
			}
			
			
			// 检查核算规则
			DynamicObject rule = CostObjectHelper.getRuleBy(orgId, costCenter.get("id"));
			
			if (rule == null) {
				msg = ResManager.loadKDString("该成本中心没有可用的核算规则，请先配置。","CostObjectImportPlugin_2","macc-cad-opplugin", new Object[0]);
				return false;
			}
			
			// The rule's business type selects the numbering branch below: RO, SO, or any other
			// value.
			String bizTypeStr = rule.getString("biztype");
			
			// 若为多工厂，检查生产组织
			boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(Long.parseLong(String.valueOf(orgId)));
			if (orgEnableMultiFactory && CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
				// The manuorg cell is read only in this branch; if it is absent, toString throws
				// and the catch below records the exception text as the message.
				HashMap<String, Object> manuOrg = (HashMap<String, Object>) JSONUtils.cast(data.get("manuorg").toString(), HashMap.class);
				if (StringUtils.isBlank(manuOrg.get("number"))) {
					msg = ResManager.loadKDString("没有设置生产组织，请先设置。","CostObjectImportPlugin_3","macc-cad-opplugin", new Object[0]);
					return false;
				}
			}
			// 检查生产产品
			if(data.get("material") == null){
				msg = ResManager.loadKDString("产品编码为空。","CostObjectImportPlugin_16","macc-cad-opplugin", new Object[0]);
				return false;
			}
			
			// The material must match by number, have status C and be enabled; its id is used
			// below as the order entry's material master id.
			HashMap<String,Object> matMap = (HashMap<String, Object>) JSONUtils.cast(data.get("material").toString(), HashMap.class);
			List<QFilter> matFilters = new ArrayList<>();
			matFilters.add(new QFilter("number", "=", matMap.get("number")));
			matFilters.add(new QFilter("status", "=", "C"));
			matFilters.add(new QFilter("enable", "=", true));
			DynamicObject material = QueryServiceHelper.queryOne("bd_material", "id,masterid,isuseauxpty,isenablematerialversion,name,number,modelnum",matFilters.toArray(new QFilter[0]));

			if (material == null) {
				msg = ResManager.loadKDString("产品编码在该成本中心对应的核算组织下不存在或不可用，请先配置。","CostObjectImportPlugin_17","macc-cad-opplugin", new Object[0]);
				return false;
			}

			// 重复导入相同的数据会生成相同的单号
			// 根据核算规则设置的单据号方案，来检查源头查询单据生成的单据号是否存在		
			// 检查源单编号
			
			Boolean hasMftOrderPerm = true,hasOmMftOrderPerm = true;
			String billno = null;
			// The rule's extra number parts are a comma-separated list; work-order rules look for
			// CR_CPBM and CR_GGXH, the other rules for CRN_GGXH, and each appends its material field
			// only when that field is not empty.
			String[] ruleNumberExt = rule.getString("rulenumberext").split(",");
			// Reloaded in full because the earlier query fetched only id and accountorg, and the
			// number is needed for the prefix.
			costCenter = BusinessDataServiceHelper.loadSingle(costCenter.get("id"), "bos_costcenter");
			String ccNumber = costCenter.getString("number") + "-"; 
			String objRuleAss = rule.getString("objruleass");
			// Prefix example: objruleass "CO" and cost center "CC01" give "CO-CC01-"; an empty
			// objruleass gives just "CC01-".
			objRuleAss = StringUtils.isEmpty(objRuleAss) ? ccNumber :objRuleAss+"-"+ccNumber;
			if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
				try {
					// A metadata lookup that throws counts as lacking permission to the work-order
					// list.
					MetadataServiceHelper.getDataEntityType("pom_mftorder_f7");
				} catch (Exception e1) {
					logger.error("没有权限查看", e1);
					hasMftOrderPerm = false;
				}
				try {
					MetadataServiceHelper.getDataEntityType("om_mftorder_f7");
				} catch (Exception e1) {
					logger.error("没有权限查看", e1);
					hasOmMftOrderPerm = false;
				}
				if(!hasMftOrderPerm && !hasOmMftOrderPerm){
					msg = ResManager.LoadKDString(ResManager.loadKDString("工单/委外工单没有权限查看，请联系管理员。","CostObjectImportPlugin_5","macc-cad-opplugin", new Object[0]),"CostObjectEditPlugin_0");
					return false;
				}
				Object srcNum = data.get("srcbillnumber"); 
				if(srcNum==null){
					msg = ResManager.loadKDString("源单单号为空。","CostObjectImportPlugin_6","macc-cad-opplugin", new Object[0]);
					return false;
				}
				Object srcRow = data.get("srcbillrow"); 
				if(srcRow==null){
					msg = ResManager.loadKDString("源单行号为空。","CostObjectImportPlugin_7","macc-cad-opplugin", new Object[0]);
					return false;
				}
				
				// All four filters must hold on one order row: header bill number, plan status C,
				// entry sequence equal to the source row, and the material.
				List<QFilter> billFilters = new ArrayList<>();
				billFilters.add(new QFilter("headbillno", "=", srcNum));
				billFilters.add(new QFilter("planstatus", "=", "C"));
				billFilters.add(new QFilter("entryseq","=",Long.valueOf(String.valueOf(srcRow))));
				billFilters.add(new QFilter( "material.masterid", "=", material.getLong("id")));
				
				// Rejects only when neither form yields a match; a form without permission counts
				// as no match and is not queried.
				if ((!hasMftOrderPerm || !QueryServiceHelper.exists("pom_mftorder_f7", billFilters.toArray(new QFilter[0]))) && (!hasOmMftOrderPerm || !QueryServiceHelper.exists("om_mftorder_f7", billFilters.toArray(new QFilter[0])))) {
					msg = ResManager.loadKDString("工单/委外工单不存在或未下达，请检查。","CostObjectImportPlugin_8","macc-cad-opplugin", new Object[0]);
					return false;
				}
				
				
				// Example: prefix "CO-CC01-", source "MO001", row 2, CR_CPBM with number "P100"
				// gives "CO-CC01-MO001-2-P100"; with CR_GGXH and model "M5" it becomes
				// "CO-CC01-MO001-2-P100-M5".
				billno = objRuleAss + srcNum+"-"+srcRow;
				if(Arrays.asList(ruleNumberExt).contains("CR_CPBM")){
					if(!CadEmptyUtils.isEmpty(material.getString("number"))){
						billno = billno+"-"+material.getString("number");
					}
				}
				if(Arrays.asList(ruleNumberExt).contains("CR_GGXH")){
					if(!CadEmptyUtils.isEmpty(material.getString("modelnum"))){
						billno = billno+"-"+material.getString("modelnum");
					}
				}
				
			}else if(CostObjectEnum.BIZTYPE_SO.getValue().equals(bizTypeStr)){
				
				Object srcNum = data.get("producenum"); 
				if(srcNum == null){
					msg = ResManager.loadKDString("生产编号为空。","CostObjectImportPlugin_13","macc-cad-opplugin", new Object[0]);
					return false;
				}
				// Example: prefix "CC01-", material "P100", production number "PN7" gives
				// "CC01-P100-PN7", plus "-model" under CRN_GGXH.
				billno = objRuleAss + material.getString("number")+"-"+srcNum;
				if(Arrays.asList(ruleNumberExt).contains("CRN_GGXH")){
					if(!CadEmptyUtils.isEmpty(material.getString("modelnum"))){
						billno = billno+"-"+material.getString("modelnum");
					}
				}
			}else{
				// Any other business type is keyed by material number alone, so a second row with
				// the same material and cost center is rejected as a duplicate.
				billno = objRuleAss + material.getString("number");
				if(Arrays.asList(ruleNumberExt).contains("CRN_GGXH")){
					if(!CadEmptyUtils.isEmpty(material.getString("modelnum"))){
						billno = billno+"-"+material.getString("modelnum");	
					}
				}
				
			}
			// A duplicate exists only when org, cost center and bill number all match.
			List<QFilter> objFilters = new ArrayList<QFilter>();
			objFilters.add(new QFilter("org", "=", Long.parseLong(String.valueOf(orgId))));
			objFilters.add(new QFilter("costcenter", "=",  costCenter.getLong("id")));
			objFilters.add(new QFilter("billno","=",billno));
			boolean billnoExists = QueryServiceHelper.exists("cad_costobject", objFilters.toArray(new QFilter[0]));
			if(!billnoExists){
				//说明此核算对象没有被引入,可以被引入
				return true;
			}
			msg = ResManager.loadKDString("生成的核算对象编码重复，请重新填写源单单号或者产品编码。","CostObjectImportPlugin_18","macc-cad-opplugin", new Object[0]);
			return false;
		} catch (Exception e) {
			// Any exception ends validation as a failure; getMessage may be null, so toString is
			// used then.
			msg = e.getMessage() == null ? e.toString() : e.getMessage();
			logger.error("成本核算对象Excel引入-引入前校验错误：",e);
			return false;
		} finally {
			// Runs on every return path, so a row gets at most one log entry from this method.
			if (StringUtils.isNotEmpty(msg)) {
				ImportLog log = new ImportLog(msg);
				importlogs.add(log);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private DynamicObject getCostCenter(Map<String, Object> data) {
		// Stays null when the JSON cast throws IOException, and the method then returns null
		// instead of querying.
		HashMap<String,Object> ccMap = null;
		try {
			ccMap = (HashMap<String, Object>) JSONUtils.cast(data.get("costcenter").toString(), HashMap.class);
		} catch (IOException e) {
			logger.error("成本核算对象Excel引入-获取成本中心集合错误：",e);
		}
		if (ccMap == null) {
			return null;
		} 
		
		QFilter acctFilter = new QFilter("number", "=", ccMap.get("number"));
		QFilter enableFilter = new QFilter("enable", "=", true);
		// Besides number and enable, only cost centers whose orgduty is 4 qualify.
		QFilter orgdutyFilter = new QFilter("orgduty", "=", 4L);
		
		return QueryServiceHelper.queryOne("bos_costcenter", "id,accountorg", 
				new QFilter[] {acctFilter,enableFilter,orgdutyFilter});
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
		logger.info("成本核算对象Excel引入开始");
		// Returned empty on every early exit, which signals that no object was created.
		List<Object> list = new ArrayList<Object>(10);
		Object[] ids = null;
		try {
			
			// 检查成本中心
			DynamicObject costCenter = getCostCenter(data);
			if (costCenter == null) {
				return list;
			}
			
			// 检查核算规则
			Object orgId = costCenter.get("accountorg");
			DynamicObject rule = CostObjectHelper.getRuleBy(orgId, costCenter.get("id"));
			
			// Ids of manufacturing entries that already have cost objects for this org and cost
			// center; the work-order helper receives them.
			Map<String,Set<Long>> existCostObjectManuEntryIdsMap = CostObjectHelper.getExistCostObjectManuEntryIdsMap(Long.parseLong(orgId.toString()), Collections.singletonList(costCenter.getLong("id")), null);
			
			String bizTypeStr = rule.getString("biztype");
			
			String srcNum = data.get("srcbillnumber") == null? "":data.get("srcbillnumber").toString(); // 源单单号
			String producenum = data.get("producenum") == null? "":data.get("producenum").toString(); // 生产编号
			String bookDateStr = data.get("bookdate") == null ? "":data.get("bookdate").toString(); // 过账日期
			// Slashes become dashes before parsing, so both separators are accepted in the booking
			// date.
			if(bookDateStr.contains("/")){
				bookDateStr = bookDateStr.replace("/", "-");
			}
			Date bookDate = DateUtils.parseShortDate(bookDateStr);
			Object srcRow = data.get("srcbillrow"); // 源单行号
			// Unlike the check step, manuorg is optional here and stays null when the cell is
			// absent.
			HashMap<String, Object> manuOrgMap = data.get("manuorg") == null ? null : (HashMap<String, Object>) JSONUtils.cast(data.get("manuorg").toString(), HashMap.class);
			HashMap<String,Object> matMap = (HashMap<String, Object>) JSONUtils.cast(data.get("material").toString(), HashMap.class);
			
			List<QFilter> matFilters = new ArrayList<>();
			matFilters.add(new QFilter("number", "=", matMap.get("number")));
			matFilters.add(new QFilter("status", "=", "C"));
			matFilters.add(new QFilter("enable", "=", true));
			// Loaded as a full business object rather than a query row, because it is set directly
			// on the saved item below.
			DynamicObject material = BusinessDataServiceHelper.loadSingle("bd_material", "id,masterid,isuseauxpty,isenablematerialversion,name,number,modelnum",matFilters.toArray(new QFilter[0]));
			
			// Stays 0 when no manufacturing org cell is given or no enabled org matches; the map
			// passes it per cost center to the material helper.
			Long manuorg = 0L;
			if (manuOrgMap != null && !CadEmptyUtils.isEmpty(manuOrgMap)) {
				List<QFilter> manuOrgFilters = new ArrayList<QFilter>();
				manuOrgFilters.add(new QFilter("number", "=", manuOrgMap.get("number")));
				manuOrgFilters.add(new QFilter("status", "=", "C"));
				manuOrgFilters.add(new QFilter("enable", "=", true));
				DynamicObject manuOrgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id",manuOrgFilters.toArray(new QFilter[0]));
				if (manuOrgObj != null) {
					manuorg = manuOrgObj.getLong("id");
				}
			}
			
			Map<Long,Long> costCenterAndManuOrgMap = new HashMap<>(2);
			costCenterAndManuOrgMap.put(costCenter.getLong("id"), manuorg);
			DynamicObject saveItem = null;
			Map<String, Object> params = new HashMap<>(16);
			
			params.put("producenum", producenum);
			params.put("bookdate", bookDate);
			if (CostObjectEnum.BIZTYPE_RO.getValue().equals(bizTypeStr)) {
				// 获得对应的工单、委外工单信息
				List<QFilter> billFilters = new ArrayList<QFilter>();
				// This lookup goes to the order bill itself, by bill number and tree-entry
				// sequence, and excludes entries whose task status is A.
				billFilters.add(new QFilter("billno", "=", srcNum));
				billFilters.add(new QFilter("treeentryentity.taskstatus", "!=", "A"));
				billFilters.add(new QFilter("treeentryentity.seq", "=",Long.valueOf(String.valueOf(srcRow))));
				billFilters.add(new QFilter("treeentryentity.material.masterid", "=", material.getLong("id")));

				// 先查工单，查不到再查委外工单
				DynamicObject probill = QueryServiceHelper.queryOne("pom_mftorder",
						"id,org,billno,billtype.billformid billtype,treeentryentity.id entryId," + 
						"treeentryentity.seq entryseq,treeentryentity.material.masterid material," + 
						"treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName," + 
						"treeentryentity.material.masterid.number materialNumber," + 
						"treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty," + 
						"treeentryentity.producttype producttype,treeentryentity.bomid.version bom," + 
						"transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode," + 
						"treeentryentity.tracknumber AS tracknumber," + 
						"treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[0]));
				
				// Falls back to the outsourced work order only when no regular work order matches
				// the same filters.
				if (probill  == null) {
					probill = QueryServiceHelper.queryOne("om_mftorder",
							"id,org,billno,billtype.billformid billtype,treeentryentity.id entryId," + 
							"treeentryentity.seq entryseq,treeentryentity.material.masterid material," + 
							"treeentryentity.beginbookdate transmittime,treeentryentity.material.masterid.name materialName," + 
							"treeentryentity.material.masterid.number materialNumber," + 
							"treeentryentity.material.masterid.modelnum materialModelnum,treeentryentity.auxproperty auxpty," + 
							"treeentryentity.producttype producttype,treeentryentity.bomid.version bom," + 
							"transactiontype.isrework AS isrework,treeentryentity.configuredcode AS configuredcode," + 
							"treeentryentity.tracknumber AS tracknumber," + 
							"treeentryentity.material.masterid.isenablematerialversion isenablematerialversion", billFilters.toArray(new QFilter[0]));
				}
				// 组装待保存的核算对象
				saveItem = CostObjectHelper.wrapBillObject4Save(costCenter.getLong("id"), rule, probill,existCostObjectManuEntryIdsMap);
			} else {
				// Auxiliary properties are read only for non-RO rules; they reach the helper
				// through params.
				if(data.get("auxpty")!=null){
					setAuxptyParams(data,params);
				}
				saveItem = CostObjectHelper.wrapMaterialObject4Save(costCenterAndManuOrgMap, costCenter.getLong("id"), rule, params, material);
			}

			// A null item from either helper ends the import of this row with an empty list and
			// nothing saved.
			if(saveItem == null){
				logger.info("成本核算对象Excel引入-saveItem：" + saveItem);
				return list;
			}
			
			// 设置产品组
			if (CostObjectEnum.BIZTYPE_FL.getValue().equals(bizTypeStr) && data.get("productgroup") != null) {
				HashMap<String, Object> proGroupMap = (HashMap<String, Object>) JSONUtils.cast(data.get("productgroup").toString(), HashMap.class);
				List<QFilter> proGroupFilters = new ArrayList<>();
				proGroupFilters.add(new QFilter("number", "=", proGroupMap.get("number")));
				proGroupFilters.add(new QFilter("status", "=", "C"));
				proGroupFilters.add(new QFilter("enable", "=", true));
				DynamicObject productGroup = BusinessDataServiceHelper.loadSingle("cad_productintogroup", "id,number",proGroupFilters.toArray(new QFilter[0]));
				saveItem.set("productgroup", productGroup);
			}
			
			// Overwrites whatever material the helper set with the loaded material object.
			saveItem.set("material", material);
			
			// The remark cell is cast to a map from locale to text and becomes a multi-language
			// value.
			Map<String,String> values = (HashMap<String,String>)data.get("remark");
			if(!CadEmptyUtils.isEmpty(values)){
				saveItem.set("remark", LocaleString.fromMap(values));
			}
			
			// Every imported cost object is saved with bill status A.
			saveItem.set("billstatus", "A");
			
			DynamicObjectType type = EntityMetadataCache.getDataEntityType("cad_costobject");
			
			// Only one object is saved, so the first returned id is the only one used.
			ids = SaveServiceHelper.save((IDataEntityType) type, new DynamicObject[] { saveItem });
			
		} catch (IOException e) {
			logger.error("成本核算对象Excel引入-保存失败：", e);
			ImportLog log = new ImportLog(String.format(ResManager.loadKDString("成本核算对象Excel导入保存失败：%s。","CostObjectImportPlugin_11","macc-cad-opplugin", new Object[0]), e.getMessage()));
			importlogs.add(log);
		}
		
		// No ids means the save produced nothing, so the caller gets an empty list.
		if (ids == null || ids.length == 0) {
			logger.info("成本核算对象Excel引入结束");
			return list;
		}

		list.add(ids[0]);
		return list;
	}

	/**
	 * 根据引入数据中的辅助属性查找或新建弹性域辅助属性，并放入参数
	 * @param data
	 * @param params
	 */
	@SuppressWarnings("unchecked")
	private void setAuxptyParams(Map<String, Object> data,Map<String, Object> params) {
		// Keys are auxiliary-property names; each non-null value is a map whose "number" is the
		// value's code.
		HashMap<String,Object> matAuxptyMap = (HashMap<String,Object>)data.get("auxpty");
		JSONObject  jsonObject =new JSONObject(); 
		for (Map.Entry<String, Object> matAuxpty : matAuxptyMap.entrySet()) {
			String auxptyType = matAuxpty.getKey();
			Object value = matAuxpty.getValue();
			if(value != null){
				HashMap<String,Object> res =(HashMap<String,Object>)value;
				String auxptyNum = res.get("number").toString();
				// Looks up the property by name to learn which flex field key holds its value.
				QFilter filter = new QFilter("name","=",auxptyType);
				
				DynamicObject auxpropertyObj = QueryServiceHelper.queryOne("bd_auxproperty", "id,flexfield", new QFilter[]{filter});
				if(auxpropertyObj==null){
					continue;
				}
				String flexfield = auxpropertyObj.getString("flexfield");
				Long bd_auxptyId = auxpropertyObj.getLong("id");
				// The value must carry this code and belong to the property just found.
				filter = new QFilter("entryentity.apvaluenum","=",auxptyNum);
				filter.and(new QFilter("auxpty", "=", bd_auxptyId));
				
				DynamicObject auxptyvalueObj = QueryServiceHelper.queryOne("bd_auxptyvalue", "auxpty,entryentity.auxptyvalueid", new QFilter[]{filter});
				if(auxptyvalueObj==null){
					continue;
				}
				Long bd_auxptyValue = auxptyvalueObj.getLong("entryentity.auxptyvalueid");
				// Skips the pair unless both the value id and the flex field are present, so the
				// JSON holds only complete key/value pairs.
				if(CadEmptyUtils.isEmpty(bd_auxptyValue) || CadEmptyUtils.isEmpty(flexfield)){
					continue;
				}
				jsonObject.put(flexfield, bd_auxptyValue);
			}
		} 
		// The serialized JSON is the key used to find an existing flexible auxiliary-property
		// record.
		String value = jsonObject.toJSONString();
		// When nothing resolved, params gets no auxpty entry at all.
		if(jsonObject.isEmpty()){
			return ;
		}
		DynamicObject flexauxpropObj = QueryServiceHelper.queryOne("bd_flexauxprop", "id",  new QFilter[]{new QFilter("value", "=", value)});
		DynamicObject aux;
		if(flexauxpropObj!=null) {
			aux = BusinessDataServiceHelper.loadSingle(flexauxpropObj.getLong("id"),"bd_flexauxprop");
			params.put("auxpty",aux);
		} else {
			aux = BusinessDataServiceHelper.newDynamicObject("bd_flexauxprop");
			// The id comes from the sequence named after t_bd_flexauxpropdata and is assigned
			// before saving.
			aux.set("id", DB.genLongId("t_bd_flexauxpropdata"));
			aux.set("value",value);
			aux.set("createtime",new Date());
			// Saved inside a TX.requiresNew scope, which opens a separate transaction for this
			// record.
			try (final TXHandle txHandle = TX.requiresNew()) {
				SaveServiceHelper.save(new DynamicObject[]{aux});
			}
			params.put("auxpty",aux);
		}
		
	}

}
