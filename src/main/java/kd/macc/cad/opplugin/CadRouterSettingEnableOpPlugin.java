/*
 * Drives the enable operation for cost routing settings. It asks for the material entry, routing
 * type and cost type fields, registers CadRouterSettingEnableOpValidate, and cancels the operation
 * before its transaction unless exactly one record is selected.
 */
package kd.macc.cad.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 成本工艺路线启用操作插件
 */
public class CadRouterSettingEnableOpPlugin extends AbstractOperationServicePlugIn {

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
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new CadRouterSettingEnableOpValidate());
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 只支持单数据操作
		if ("enable".equalsIgnoreCase(e.getOperationKey())) {
			DynamicObject[] dataEntities = e.getDataEntities();
			// Null, empty or multi-record input cancels: selecting three records gives length 3,
			// which is not 1, so the cancel message is set.
			if (CadEmptyUtils.isEmpty(dataEntities) || dataEntities.length != 1) {
				// 请选择一条数据
				e.setCancelMessage(ResManager.loadKDString("请选择一条数据。", "CadRouterSettingEnableOpPlugin_0", "macc-cad-opplugin", new Object[0]));
	            e.setCancel(true);
			}
		}
	}

}
