/*
 * Confirms non-production fee allocation bills. The validator adds an error for any bill not in
 * the allocated status. endOperationTransaction moves the bills to the confirmed status with
 * billstatus "C", records one shared timestamp and the current user as both auditor and modifier,
 * and saves them in one call.
 */
package kd.macc.cad.opplugin.feealloc;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 
 * 非生产类费用分配单确认
 *
 *
 */
public class MfgNonProdConfirmOpPlugin extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The audit and modify fields are requested as well, because they are written at the end
		// of the operation.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("allocstatus");
		fieldKeys.add("org");
		fieldKeys.add("costaccount");
		fieldKeys.add("manuorg");
		fieldKeys.add("period");
		fieldKeys.add("billstatus");
		fieldKeys.add("vouchernum");
		fieldKeys.add("auditdate");
		fieldKeys.add("auditor");
		fieldKeys.add("modifytime");
		fieldKeys.add("modifier");
		fieldKeys.add("planscheme");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MfgAllocBaseValidator() {

			@Override
			public void validate(ExtendedDataEntity dataEntity) {
				if (!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue()
						.equals(dataEntity.getDataEntity().getString("allocstatus"))) {
					String tips = ResManager.loadKDString("单据在已分配状态才可以操作确认。",
							"MfgNonProdConfirmOpPlugin_0", "macc-cad-opplugin");
					addErrorMessage(dataEntity, tips);
				}
			}

		});
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		
		// One Date and one user id are taken before the loop, so every bill in the batch gets
		// identical audit and modify values. The user id string is parsed with Long.parseLong, so
		// a non-numeric id throws NumberFormatException here.
		Date curDate = new Date();
		Long curUserId = Long.parseLong(RequestContext.get().getUserId());

		for (DynamicObject dyn : e.getDataEntities()) {
			dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
			dyn.set("billstatus", "C");
			dyn.set("auditdate", curDate);
			dyn.set("auditor", curUserId);
			dyn.set("modifytime", curDate);
			dyn.set("modifier", curUserId);
		}
		SaveServiceHelper.save(e.getDataEntities());
		
	}
	
	
}
