/*
 * Blocks the unaudit of planned output quantity bills that are closed, unless the bill's appnum is
 * "aca"; those bills skip the check entirely.
 */
package kd.macc.cad.opplugin.yieldcollection;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 计划生产数量单-反审核操作执行插件
 *
 */
public class PlannedOutputBillUnAuditOpPlugin extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// closestatu and appnum are loaded because the validator reads nothing else but billno.
		fieldKeys.add("closestatu");
		fieldKeys.add("appnum");
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject planOutputBill = dataEntity.getDataEntity();
					if ("aca".equals(planOutputBill.getString("appnum"))) {
						// 应用编码为aca的单据不执行校验
						continue;
					}
					// A closed bill fails with an error that names its billno; an open bill
					// passes.
					if (planOutputBill.getBoolean("closestatu")) {
						addErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("不能反审核。单据编号“%s”已经关闭。",
										"PlannedOutputBillUnAuditOpPlugin_1", "macc-cad-opplugin"),
										planOutputBill.getString("billno")));
					}
				}
			}
		});
	}
}
