/*
 * After a cost routing setting is saved, fills in the calculation key of each material entry that
 * lacks one and writes the records again. onPreparePropertys makes sure the entry fields that feed
 * the key, and the key fields themselves, are loaded. onAddValidators registers
 * CadRouterSettingSaveOpValidator. endOperationTransaction builds a parameter map for each entry,
 * asks CalcKeyHelper for a Keycol, and stores its text and id on the entry.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本工艺路线方案设置保存操作插件
 */
public class CadRouterSettingSaveOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		
		// 物料分录
		fieldKeys.add("materialentry");
		fieldKeys.add("material");
		fieldKeys.add("auxpty");
		
		// 工艺类型
		fieldKeys.add("routertype");
		
		// 成本类型
		fieldKeys.add("costtype");
		
		//配置码
		fieldKeys.add("configuredcode");
		//跟踪号
		fieldKeys.add("tracknumber");
		//项目号
		fieldKeys.add("project");
		//批号
		fieldKeys.add("lot");
		//计算关键字
		fieldKeys.add("keycol");
		fieldKeys.add("keycolid");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CadRouterSettingSaveOpValidator());
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();

        // 计算关键字
        for (DynamicObject dataEntity : dataEntities) {
        	// Each saved record's entries are processed in turn; a record with no entries adds
        	// nothing.
        	DynamicObjectCollection materialEntrys = dataEntity.getDynamicObjectCollection("materialentry");
        	for (DynamicObject materialEntry : materialEntrys) {
				// 已有计算关键字的分录跳过
				String keycol = materialEntry.getString("keycol");
    			// Entries that already have a key keep it, so a resave does not recompute it.
    			if(!CadEmptyUtils.isEmpty(keycol)) {
    				continue;
    			}
    			// 构造传入参数
    			Map<String, Object> coEntryKeycolMap = new HashMap<>(16);
                // The material is identified by its master id, and the related lookups by their
                // ids.
                coEntryKeycolMap.put("material", materialEntry.get("material.masterid"));
                DynamicObject auxpty = (DynamicObject) materialEntry.get("auxpty");
                // An entry without an auxiliary property passes 0L instead of null.
                coEntryKeycolMap.put("auxproperty", auxpty == null ? 0L : auxpty.getPkValue());
                coEntryKeycolMap.put("configuredcode", materialEntry.get("configuredcode.id"));
                coEntryKeycolMap.put("tracknumber", materialEntry.get("tracknumber.id"));
                coEntryKeycolMap.put("project", materialEntry.get("project.id"));
                coEntryKeycolMap.put("lot", materialEntry.get("lot"));

                Keycol calcKey = CalcKeyHelper.getCalcKey(coEntryKeycolMap,new ArrayList<>(), true);
    			materialEntry.set("keycol", calcKey.getKeycol());
    			materialEntry.set("keycolid", calcKey.getId());
    			// The id is written to both keycolid and keycolid_id. These in-memory changes
    			// reach the database only through the update call after the loop.
    			materialEntry.set("keycolid_id", calcKey.getId());
			}
        }

        // 保存
        SaveServiceHelper.update(dataEntities);
	}
}
