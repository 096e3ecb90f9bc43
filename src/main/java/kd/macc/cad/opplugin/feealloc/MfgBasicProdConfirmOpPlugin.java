/*
 * Confirms allocated fee bills. onPreparePropertys loads the fields that the checks and the update
 * need. The validator adds the common period, close and voucher checks, then rejects bills not in
 * allocated status. After the transaction each bill is switched to confirmed with bill status "C",
 * its audit and modify stamps are set to the current user and time, and the batch is saved.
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

public class MfgBasicProdConfirmOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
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
                // Errors are added without returning, so any bill whose allocstatus is not the
                // allocated value is rejected whatever its other fields hold.
                if (!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(dataEntity.getDataEntity().getString("allocstatus"))) {
                    String tips = ResManager.loadKDString("单据在已分配状态才可以操作确认。",
                            "MfgBasicProdConfirmOpPlugin_0", "macc-cad-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, tips);
                }
            }

        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // One timestamp is shared, so all bills in the batch get the same audit and modify times.
        Date curDate = new Date();
        // The user id from the request context is parsed as a long; a non-numeric id would throw
        // here.
        Long curUserId = Long.parseLong(RequestContext.get().getUserId());
        for (DynamicObject dyn : e.getDataEntities()) {
            dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            dyn.set("billstatus", "C");
            dyn.set("auditdate", curDate);
            dyn.set("auditor_id", curUserId);
            dyn.set("modifytime", curDate);
            dyn.set("modifier_id", curUserId);
        }
        // Saves the whole batch in one call after every bill has been updated.
        SaveServiceHelper.save(e.getDataEntities());
    }

}
