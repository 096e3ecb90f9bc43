/*
 * After purchase price settings are saved, computes a calculation key for every record from its
 * material master id, auxiliary property, configuration code, tracking number, project and lot. It
 * stores the key text and id on the record and writes the records again. Unlike the routing
 * entries, a record that already has a key gets it recomputed.
 */
package kd.macc.cad.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * 采购价设置保存操作插件
 */
public class CalcPurPriceSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields must be loaded so that updateData can read and set them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("matversion");
        fieldKeys.add("auxpty");
        fieldKeys.add("material");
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
		
        fieldKeys.add("pricerule");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        updateData(e);
    }

    private void updateData(EndOperationTransactionArgs e) {
        /**
		 * 按物料、辅助属性、配置码、跟踪号、项目号、批号计算关键字
		 */
		DynamicObject[] datas = e.getDataEntities();
		for (DynamicObject data : datas) {
			Map<String, Object> keycolMap = new HashMap<>(16);
			keycolMap.put("material", data.get("material.masterid"));
			// The auxiliary property value is passed as read, without the id extraction used for
			// the other lookups.
			keycolMap.put("auxproperty", data.get("auxpty"));
			keycolMap.put("configuredcode", data.get("configuredcode.id"));
            keycolMap.put("tracknumber", data.get("tracknumber.id"));
            keycolMap.put("project", data.get("project.id"));
			keycolMap.put("lot", data.get("lot"));
			Keycol calcKey = CalcKeyHelper.getCalcKey(keycolMap,new ArrayList<>(), true);
			data.set("keycol", calcKey.getKeycol());
			data.set("keycolid", calcKey.getId());
		}
		// The key fields set above reach the database only through this update.
		SaveServiceHelper.update(datas);
    }
}
