/*
 * Reverses confirmation of a fee allocation bill. A validator rejects any bill not in the
 * confirmed allocation status or already holding a voucher number. For bills whose appnum is
 * "eca", it also rejects them when a linked eca_costcarrybill has a voucher.
 * endOperationTransaction then moves the bills back to the allocated status, stamps modifier and
 * time, saves them, and deletes the linked cost carry bills that still have no voucher.
 */
package kd.macc.cad.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;

/**
 * 反确认：恢复为已分配状态，并删除未生成凭证的下游成本结转单
 *
 *
 */
public class MfgInnerCsUnConfirmOpPlugin extends AbstractOperationServicePlugIn {

	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Requests every field that the validator reads or the end-of-transaction step sets,
		// including appnum, which decides whether linked cost carry bills are looked up.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("allocstatus");
		fieldKeys.add("org");
		fieldKeys.add("costaccount");
		fieldKeys.add("manuorg");
		fieldKeys.add("period");
		fieldKeys.add("billstatus");
		fieldKeys.add("vouchernum");
		fieldKeys.add("appnum");
		fieldKeys.add("modifytime");
		fieldKeys.add("modifier");
		fieldKeys.add("directalloc");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new MfgAllocBaseValidator() {

			@Override
			public void validate(ExtendedDataEntity dataEntity) {
				if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue()
						.equals(dataEntity.getDataEntity().getString("allocstatus"))) {
					String tips = ResManager.loadKDString("单据在已确认状态才能操作反确认。", "MfgInnerCsUnConfirmOpPlugin_0",
							"macc-cad-opplugin");
					addErrorMessage(dataEntity, tips);
				}
				String vouchernum = dataEntity.getDataEntity().getString("vouchernum");
				// A voucher number of a single space counts as none, the same marker that the
				// downstream query and delete filters test.
				if (StringUtils.isNotEmpty(vouchernum) && !" ".equals(vouchernum)) {
					String tips = ResManager.loadKDString("已生成凭证，不能进行反确认。",
							"MfgInnerCsUnConfirmOpPlugin_1", "macc-cad-opplugin");
					addErrorMessage(dataEntity, tips);
				}
				
				if ("eca".equals(dataEntity.getDataEntity().getString("appnum"))) {
					// Only for appnum "eca": looks for cost carry bills sourced from this bill's
					// primary key with billtype cad_mfgfeeallocco whose vouchernum is anything
					// other than a single space.
					QFilter[] filters = new QFilter[] { new QFilter("srcbillid", "=", dataEntity.getDataEntity().getPkValue()),
							new QFilter("billtype", "=", "cad_mfgfeeallocco"), new QFilter("vouchernum", "!=", " ") };
					if (QueryServiceHelper.exists("eca_costcarrybill", filters)) {
						addErrorMessage(dataEntity,ResManager.loadKDString("下游成本结转单已生成凭证，不能进行反确认。", "MfgInnerCsUnConfirmOpPlugin_2", "macc-cad-opplugin"));
					}
				}
			}

		});
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		
		Date curDate = TimeServiceHelper.now();
		Long curUserId = RequestContext.get().getCurrUserId();
		
		List<Object> ids = new ArrayList<>(16);
		
		for(DynamicObject dyn : e.getDataEntities()) {
			dyn.set("allocstatus",ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue());
			dyn.set("billstatus","A");
			dyn.set("modifytime", curDate);
			dyn.set("modifier", curUserId);
			// Only eca bills contribute their keys, so the delete below is skipped entirely when
			// the batch holds none.
			if ("eca".equals(dyn.getString("appnum"))) {
				ids.add(dyn.getPkValue());
			}
		}
		SaveServiceHelper.save(e.getDataEntities());

		
		if (!ids.isEmpty()) {
			// Deletes only the carry bills whose vouchernum is still a single space; carry bills
			// with vouchers already caused the validator to refuse their source bill.
			QFilter[] filters = new QFilter[] { new QFilter("srcbillid", "in", ids), new QFilter("billtype", "=", "cad_mfgfeeallocco"), 
					new QFilter("vouchernum", "=", " ") };
			DeleteServiceHelper.delete("eca_costcarrybill", filters);
		}
		
		
	}
	
	
}
