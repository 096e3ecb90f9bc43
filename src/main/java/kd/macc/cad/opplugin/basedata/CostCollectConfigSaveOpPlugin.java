/*
 * Handles saving cost collection configurations. It loads every field of the configuration entity
 * and registers a validator. Inside the save transaction, it compares each record that is already
 * stored with the incoming version. When the data range filter, the field mappings or the cost
 * object rules differ, it writes a change log record. Each log for the same bill number gets a
 * count one higher than the count of the first existing log returned when sorted by count
 * descending.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.ConfigLogDto;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 归集配置保存
 * 
 */
public class CostCollectConfigSaveOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Requests every field of the configuration entity so that the incoming data entities
		// carry filter_tag, fieldmapentity and costruleinfoentity for the comparison done later in
		// the transaction.
		fieldKeys.addAll(EntityMetadataCache.getDataEntityType("cad_costcollectconfig").getFields().keySet());
	}

	/**
	 * 添加校验
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The validator runs before the transaction begins, so only entities that pass it reach
		// the logging step.
		e.addValidator(new CostCollectConfigSaveOpValidate());
	}

	/**
	 * 事务开始插入日志
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			long id = dataEntity.getLong("id");
			// A record whose id is not yet stored is new, so there is no earlier version to
			// compare and no log is written for it.
			boolean exists = QueryServiceHelper.exists("cad_costcollectconfig", id);
			if (exists) {
				// The save has not written yet at this point, so the loaded object still holds the
				// values from before the change.
				DynamicObject dynamicObject = BusinessDataServiceHelper
						.loadSingle(id, "cad_costcollectconfig");
				this.addConfigChangeLog(dynamicObject, dataEntity);
			}
		}
	}

	/**
	 * 插入日志
	 */
	private void addConfigChangeLog(DynamicObject oldDynamicObj, DynamicObject newDynamicObj) {
		// 根据逻辑判断变更后的配置和变更前的配置存在不同，将不同的内容组装为日志插入
		DynamicObject configLog = BusinessDataServiceHelper.newDynamicObject("cad_configbilllog");
		// The log header (bill number, org, cost and source bill, app) is taken from the incoming
		// version.
		String billNo = newDynamicObj.getString("number");
		String costBill = newDynamicObj.getString("costbill.id");
		String sourceBill = newDynamicObj.getString("sourcebill.id");
		configLog.set("billno", billNo);
		configLog.set("org", newDynamicObj.getLong("org.id"));
		configLog.set("creator", RequestContext.get().getCurrUserId());
		configLog.set("createtime", new Date());
		configLog.set("costbill", costBill);
		configLog.set("sourcebill", sourceBill);
		configLog.set("appnum", newDynamicObj.getString("appnum"));
		// 数据范围修改变更
		String oldDataRange = oldDynamicObj.getString("filter_tag");
		String newDataRange = newDynamicObj.getString("filter_tag");
		// The source bill id string is used as the entity name to resolve metadata, which both
		// filter builders need to turn the stored JSON conditions into QFilters.
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(sourceBill);
		FilterCondition before = SerializationUtils.fromJsonString(oldDataRange, FilterCondition.class);
		FilterCondition after = SerializationUtils.fromJsonString(newDataRange, FilterCondition.class);
		FilterBuilder beforeBuilder = new FilterBuilder(mainType, before);
		beforeBuilder.buildFilter();
		FilterBuilder filterBuilder = new FilterBuilder(mainType, after);
		filterBuilder.buildFilter();
		// 为防止重新选择数据范围签名不变，通过比较两个数据范围的QFilter进行判断，只记录过滤条件改变的日志
		if (!beforeBuilder.getQFilters().toString().equals(filterBuilder.getQFilters().toString())) {
			configLog.set("beforefilter_tag", oldDataRange);
			configLog.set("afterfilter_tag", newDataRange);
		}
		// 配置字段
		DynamicObjectCollection oldFieldObj = oldDynamicObj.getDynamicObjectCollection("fieldmapentity");
		DynamicObjectCollection newFieldObj = newDynamicObj.getDynamicObjectCollection("fieldmapentity");
		// Fills the log's mapentry rows with added, modified and deleted field mappings.
		addFieldMapLog(configLog,oldFieldObj,newFieldObj);
		// 成本对象规则
		DynamicObjectCollection oldCostRule = oldDynamicObj.getDynamicObjectCollection("costruleinfoentity");
		DynamicObjectCollection newCostRule = newDynamicObj.getDynamicObjectCollection("costruleinfoentity");
		// Fills the log's ruleentry rows with cost object rule changes.
		addRuleInfoLog(configLog,oldCostRule,newCostRule);
		// 有变更内容时才保存日志
		DynamicObjectCollection mapEntry = configLog.getDynamicObjectCollection("mapentry");
		DynamicObjectCollection ruleEntry = configLog.getDynamicObjectCollection("ruleentry");
		// Blank range tags mean the data range was unchanged, so the log is saved only when the
		// range, field mappings or cost object rules differ.
		if (StringUtils.isNotBlank(configLog.getString("beforefilter_tag")) || StringUtils.isNotBlank(configLog.getString("afterfilter_tag"))
				|| !mapEntry.isEmpty() || !ruleEntry.isEmpty()) {
			QFilter filter = new QFilter("billno", "=", billNo);
			// Reads earlier logs for the same bill number, highest count first.
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_configbilllog", "count",
					new QFilter[] { filter }, "count desc");
			// 日志次数
			int count = 1;
			if (!dynamicObjects.isEmpty()) {
				DynamicObject dynamicObject = dynamicObjects.get(0);
				// For example, if the highest existing count is 3, this log gets 4; with no
				// earlier log it gets 1.
				count += dynamicObject.getInt("count");
			}
			configLog.set("count", count);
			SaveServiceHelper.save(new DynamicObject[] { configLog });
		}
	}

	
	/**
	 * 描述<配置字段>
	 */
	private void addFieldMapLog(DynamicObject configLog,
			DynamicObjectCollection oldFieldObj, DynamicObjectCollection newFieldObj) {
		DynamicObjectCollection mapEntry = configLog.getDynamicObjectCollection("mapentry");
		Map<String, ConfigLogDto> oldFieldMap = getGroupCostFieldMap(oldFieldObj);
		Map<String, ConfigLogDto> newFieldMap = getGroupCostFieldMap(newFieldObj);
		// Collects every key present in both versions, whether or not it changed, so those keys
		// can be removed from both maps after the loop.
		List<String> delListKey = new ArrayList<>(10);
		for (Map.Entry<String, ConfigLogDto> oldEntry : oldFieldMap.entrySet()) {
			String key = oldEntry.getKey();
			ConfigLogDto oldVal = oldEntry.getValue();
			ConfigLogDto newVal = newFieldMap.get(key);
			if (newVal == null) {
				continue;
			}
			// 比较新老单据成本对象中是否存在相同的键，值不同记录变更前后,更新
			if (!oldVal.toString().equals(newVal.toString())) {
				String oldSel = oldVal.getSelectValue();
				String newSel = newVal.getSelectValue();
				DynamicObject dynamicObject = mapEntry.addNew();
				// 变更类型：0-新增,1-修改,2-删除
				dynamicObject.set("changetype", "1");
				dynamicObject.set("costfield", oldEntry.getKey());
				// 变更内容的取数类型
				if (oldSel.equals(newSel)) {
					// If the value type is unchanged, only its label is stored; otherwise the old
					// and new labels are joined with "-->".
					dynamicObject.set("valuetype", getSelectValue(oldSel));
				} else {
					dynamicObject.set("valuetype",getSelectValue(oldSel)+"-->"+getSelectValue(newSel));
				}
				// 变更内容的单元格内容
				dynamicObject.set("changedvalue",
						getSourceValue(oldSel,oldVal)+"-->"+getSourceValue(newSel,newVal));
			}
			// Reached both for changed and for unchanged shared keys; only keys missing from the
			// new map skip it.
			delListKey.add(oldEntry.getKey());
		}
		//更新后删除map相同的记录
		for(String key : delListKey) {
			oldFieldMap.remove(key);
			// After this removal, newFieldMap holds only added keys and oldFieldMap holds only
			// removed keys. For example, old {A,B} and new {B,C} yield B modified or skipped, C
			// added and A deleted.
			newFieldMap.remove(key);
		}
		// 新增成本对象
		for (Map.Entry<String, ConfigLogDto> newEntry : newFieldMap.entrySet()) {
			ConfigLogDto configLogDto = oldFieldMap.get(newEntry.getKey());
			ConfigLogDto value = newEntry.getValue();
			// After the removal above this lookup always finds nothing, so every remaining new key
			// is logged as added.
			if (configLogDto == null) {
				DynamicObject dynamicObject = mapEntry.addNew();
				// 变更类型：0-新增,1-修改,2-删除
				dynamicObject.set("changetype", "0");
				dynamicObject.set("costfield", newEntry.getKey());
				dynamicObject.set("valuetype", getSelectValue(value.getSelectValue()));
				dynamicObject.set("changedvalue", getSourceValue(value.getSelectValue(),value));
			}
		}
		//删除成本对象
		for (Map.Entry<String, ConfigLogDto> oldEntry : oldFieldMap.entrySet()) {
			ConfigLogDto configLogDto  = newFieldMap.get(oldEntry.getKey());
			// Likewise always null here, so every remaining old key is logged as deleted, without
			// value details.
			if(configLogDto==null) {
				DynamicObject dynamicObject = mapEntry.addNew();
				// 变更类型：0-新增,1-修改,2-删除
				dynamicObject.set("changetype", "2");
				dynamicObject.set("costfield", oldEntry.getKey());
			}
		}
	}

	/**
	 * Maps the select type to a display label: "0" is the source field, "1" is the calculation
	 * formula, and any other value, including null, is the fixed value.
	 */
	private String getSelectValue(String selectType) {
		if ("0".equals(selectType)) {
			return ResManager.loadKDString("源单字段","CostCollectConfigSaveOpPlugin_0","macc-cad-opplugin");
		} else if ("1".equals(selectType)) {
			return ResManager.loadKDString("计算公式","CostCollectConfigSaveOpPlugin_1","macc-cad-opplugin");
		} else {
			return ResManager.loadKDString("固定值","CostCollectConfigSaveOpPlugin_2","macc-cad-opplugin");
		}
	}

	/**
	 * Builds the shown value for the select type. Type "0" gives name(field), type "1" gives the
	 * formula description, and any other type gives sourceData, which stays unset unless a
	 * referenced base data name was found.
	 */
	private String getSourceValue(String selType,ConfigLogDto configLogDto) {
		String selectValue;
		if (selType.equals("0")) {
			selectValue = configLogDto.getSourceFieldName()+"("+configLogDto.getSourceField()+")";
		} else if (selType.equals("1")) {
			selectValue = configLogDto.getFormulaDesc();
		} else {
			selectValue = configLogDto.getSourceData();
		}
		return selectValue;
	}
	
	
	private void addRuleInfoLog(DynamicObject configLog,
			DynamicObjectCollection oldCostRule, DynamicObjectCollection newCostRule) {
		DynamicObjectCollection ruleEntry = configLog.getDynamicObjectCollection("ruleentry");
		Map<String, String> oldRuleMap = getGroupCostRuleMap(oldCostRule);
		Map<String, String> newRuleMap = getGroupCostRuleMap(newCostRule);
		// Only keys from the old rules are visited. A key missing from the new rules yields a null
		// newVal and is logged with null as its after value.
		for (Map.Entry<String, String> ruleEntryMap : oldRuleMap.entrySet()) {
			String oldVal = ruleEntryMap.getValue();
			String newVal = newRuleMap.get(ruleEntryMap.getKey());
			// 存在不同，记录修改内容
			if (!oldVal.equals(newVal)) {
				DynamicObject dynamicObject = ruleEntry.addNew();
				dynamicObject.set("costbojectfield", ruleEntryMap.getKey());
				dynamicObject.set("objchangefield", oldVal+"-->"+newVal);
			}
		}
	}
	
	/**
	 * 描述<配置字段>
	 */
	private Map<String, ConfigLogDto> getGroupCostFieldMap(DynamicObjectCollection dynamicObjects) {
		Map<String, ConfigLogDto> map = new HashMap<>(15);
		for (DynamicObject dynamicObject : dynamicObjects) {
			// key：目标字段值
			String key = dynamicObject.getString("costfieldname")+"("+dynamicObject.getString("costfield")+")";
			ConfigLogDto configLogDto = new ConfigLogDto();
			configLogDto.setSelectValue(dynamicObject.getString("selectvalue"));
			configLogDto.setSourceFieldName(dynamicObject.getString("sourcefieldname"));
			configLogDto.setSourceField(dynamicObject.getString("sourcefield"));
			configLogDto.setFormulaDesc(dynamicObject.getString("formuladesc"));
			// 如果是F7需要另外处理f7的显示值
			if (dynamicObject.getDynamicObject("sourcedata")!=null) {
				long id = dynamicObject.getDynamicObject("sourcedata").getLong("id");
				// 实体编码
				String entity = dynamicObject.getDynamicObject("sourcedata").getDataEntityType().getName();
				QFilter filter = new QFilter("id", "=", id);
				DynamicObject object = QueryServiceHelper.queryOne(entity, "name", new QFilter[] { filter });
				if (object != null) {
					configLogDto.setSourceData(object.getString("name"));
				}
			}
			map.put(key, configLogDto);
		}
		return map;
	}
	
	
	private Map<String, String> getGroupCostRuleMap(DynamicObjectCollection dynamicObjects) {
		Map<String, String> map = new HashMap<>(20);
		// 获取成本对象的目标字段和源字段汇总
		for (DynamicObject dynamicObject : dynamicObjects) {
			// Rules are keyed by cost object name(field) with source bill name(field) as the
			// value. A later row with the same key replaces an earlier one.
			String key = dynamicObject.getString("costobjname")+"("+dynamicObject.getString("costobjfield")+")";
			String value = dynamicObject.getString("srcbillname")+"("+dynamicObject.getString("srcbillfield")+")";
			map.put(key, value);
		}
		return map;
	}
	
}
