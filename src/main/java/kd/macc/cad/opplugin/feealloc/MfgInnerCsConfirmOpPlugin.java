/*
 * Confirms cost-center internal fee allocations and, for bills whose appnum is "eca", pushes them
 * on to cost carry-forward bills. The validator adds the common checks, then requires allocated
 * status and at least one allocation entry. After the transaction each bill gets confirmed status,
 * bill status "C", and audit and modify stamps, and the batch is saved. The ids of "eca" bills are
 * collected during that loop and pushed in one conversion. A failed push raises a business
 * exception that carries the collected failure messages.
 */
package kd.macc.cad.opplugin.feealloc;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.enums.ScaAllocEnum;

public class MfgInnerCsConfirmOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Logs the pushed row count and each failed source bill's message.
     */
    private Log logger = LogFactory.getLog(MfgInnerCsConfirmOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("benefcostcenter");
        fieldKeys.add("allocstatus");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("manuorg");
        fieldKeys.add("period");
        fieldKeys.add("billstatus");
        fieldKeys.add("vouchernum");
        fieldKeys.add("appnum");
        // Loads the entry's cost object so the entry collection checked in the validator is
        // available.
        fieldKeys.add("entryentity.costobject");
        fieldKeys.add("auditdate");
        fieldKeys.add("auditor");
        fieldKeys.add("modifytime");
        fieldKeys.add("modifier");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new MfgAllocBaseValidator() {

            @Override
            public void validate(ExtendedDataEntity dataEntity) {
                DynamicObject data = dataEntity.getDataEntity();
                if (!ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equals(data.getString("allocstatus"))) {
                    String tips = ResManager.loadKDString("单据在已分配状态才可以操作确认。",
                            "MfgInnerCsConfirmOpPlugin_0", "macc-cad-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, tips);
                }
                // 必须有分录
                DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
                // A bill with an empty allocation result cannot be confirmed; this check runs even
                // if the status check above already added an error.
                if (CadEmptyUtils.isEmpty(entryEntity)) {
                    String tips = ResManager.loadKDString("单据分配结果为空，不能确认，请检查。",
                            "MfgInnerCsConfirmOpPlugin_2", "macc-cad-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, tips);
                }
            }

        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        Date curDate = new Date();
        Long curUserId = Long.parseLong(RequestContext.get().getUserId());
        List<ListSelectedRow> selectedRows = new ArrayList<>(16);
        for (DynamicObject dyn : e.getDataEntities()) {
            dyn.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
            dyn.set("billstatus", "C");
            dyn.set("auditdate", curDate);
            dyn.set("auditor", curUserId);
            dyn.set("modifytime", curDate);
            dyn.set("modifier", curUserId);
            // Only "eca" bills are collected for push; other appnum values are confirmed without a
            // downstream bill.
            if ("eca".equals(dyn.getString("appnum"))) {
                // 成本中心内分配，确认后下推生成成本结转单
                selectedRows.add(new ListSelectedRow(dyn.getPkValue()));
            }
        }
        // Saving comes before the push, so the conversion reads bills that are already marked
        // confirmed.
        SaveServiceHelper.save(e.getDataEntities());

        // 成本中心内下推成本结转单
        if (!selectedRows.isEmpty()) {
            pushCarryBill(selectedRows);
            logger.info("成本中心内分配下推成本结转单：{}", selectedRows.size());
        }
    }

    private void pushCarryBill(List<ListSelectedRow> selectedRows) {
        PushArgs pushArgs = new PushArgs();
        // The source is fixed to "cad_mfgfeeallocco" whatever entity this operation runs on, with
        // "eca_costcarrybill" as target.
        pushArgs.setSourceEntityNumber("cad_mfgfeeallocco");
        pushArgs.setTargetEntityNumber("eca_costcarrybill");
        // Rights are not checked for this push, and a conversion report is built so per-bill
        // failures can be read below.
        pushArgs.setHasRight(true);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);

        // TX.required supplies a transaction handle; a failure marks it for rollback before the
        // exception is rethrown out of the operation.
        try (TXHandle h = TX.required()) {
            try {
                ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
                if (!pushResult.isSuccess()) {
                    // 结果异常
                    StringBuilder errMessage = pushErrorMsgHandle(pushResult);
                    // Unsuccessful results are turned into an exception so that they reach the
                    // rollback handling below.
                    throw new KDBizException(String
                            .format(ResManager.loadKDString("自动下推失败：%s。", "MfgInnerCsConfirmOpPlugin_1", "macc-cad-opplugin", new Object[0]), errMessage.toString()));
                }
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }

    private StringBuilder pushErrorMsgHandle(ConvertOperationResult pushResult) {
        StringBuilder errMessage = new StringBuilder();
        // The overall message comes first, then each failed bill's message is appended with no
        // separator between them.
        errMessage.append(pushResult.getMessage());
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (!billReport.isSuccess()) {
                String billMessage = billReport.getFailMessage();
                logger.error("下推成本结转单失败：{}", billMessage);
                errMessage.append(billMessage);
            }
        }
        return errMessage;
    }

}
