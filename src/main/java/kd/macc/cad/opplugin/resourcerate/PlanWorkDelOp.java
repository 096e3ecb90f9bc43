/*
 * Blocks deletion of a plan work-hour bill when the period of its plan scheme fails the period
 * check, and adds the helper's message as that bill's error. Unlike the resource save check, the
 * scheme and period are read only as loaded objects.
 */
package kd.macc.cad.opplugin.resourcerate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanWorkDelOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The validator reads the scheme and the period; org and cost book are also requested for
		// loading.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("org");
		fieldKeys.add("costaccount");
		fieldKeys.add("period");
		fieldKeys.add("planscheme");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			public void validate() {
				// 获取单据包含的实体数据
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// 校验期间是否锁定
					this.checkPeriodClosed(dataEntity);
				}
			}

			// 校验期间是否锁定
			private void checkPeriodClosed(ExtendedDataEntity dataEntity) {
				DynamicObject entity = dataEntity.getDataEntity();
				DynamicObject scheme = entity.getDynamicObject("planscheme");
				Long schemeId = scheme.getLong("id");
				DynamicObject delPeriod = entity.getDynamicObject("period");
				// An empty message means the period passed. Any other text is reported unchanged
				// and blocks deletion of this bill.
				String errorMsg = PlanFeeAllocHelper.checkPeriodClosed(schemeId, delPeriod.getLong("id"));
				if (!CadEmptyUtils.isEmpty(errorMsg)) {
					this.addErrorMessage(dataEntity, errorMsg);
				}
			}

		});
		super.onAddValidators(e);
	}
}
