/*
 * Guards the unaudit of an actual completion output bill and, at the end of the operation
 * transaction, removes the resource absorption cost bills built from it that carry no voucher. The
 * validator rejects a bill whose number ends with "pz", and a bill that has any sca_resourceabsorb
 * row with a voucher number other than a single space. endOperationTransaction then deletes that
 * bill's sca_resourceabsorb rows whose voucher number is a single space. Both steps link rows
 * through sourcebill, which holds the output bill id.
 */
package kd.macc.cad.opplugin.yieldcollection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * description: 实际完工产量单反审核操作
 */
public class FactnedOutputBillUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads id and billno so the validator and endOperationTransaction can read them even when
        // the operation loads only part of the bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("billno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String billNo = dynamicObject.getString("billno");
                    // A bill number ending in "pz" fails at once, and no query runs for it.
                    if (billNo.endsWith("pz")) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("当前单据对应的费用吸收成本单已生成凭证或为凭证冲销单，反审核失败。", "FactnedOutputBillUnAuditOp_1", "macc-cad-opplugin", new Object[0]));
                    } else {
                        long id = dynamicObject.getLong("id");
                        // Matches absorption bills linked to this bill whose vouchernum is not a
                        // single space; the single space counts as "no voucher" here and in the
                        // delete step, so the two filters split the same rows between them.
                        QFilter filter = new QFilter("sourcebill", "=", id);
                        filter.and("vouchernum", "!=", " ");
                        // One matching row is enough to block the unaudit.
                        boolean exists = QueryServiceHelper.exists("sca_resourceabsorb", new QFilter[]{filter});
                        if (exists) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("当前单据对应的费用吸收成本单已生成凭证，反审核失败。", "FactnedOutputBillUnAuditOp_0", "macc-cad-opplugin", new Object[0]));
                        }
                    }
                }
            }
        });
    }

    /**
     * 删除未生成凭证的费用吸收成本单
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // The set removes duplicate ids; with no entities it stays empty, and neither the query
        // nor the delete runs.
        Set<Long> sourceBillIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            sourceBillIds.add(dataEntity.getLong("id"));
        }
        if (!sourceBillIds.isEmpty()) {
            QFilter filter = new QFilter("sourcebill", "in", sourceBillIds);
            // Only rows with the single-space voucher marker are deleted; rows with a voucher
            // would already have failed validation.
            filter.and("vouchernum", "=", " ");
            DynamicObjectCollection resourceAbsorbs = QueryServiceHelper.query("sca_resourceabsorb", "id", new QFilter[]{filter});
            if (resourceAbsorbs != null && !resourceAbsorbs.isEmpty()) {
                // Absorption ids are collected first and then removed with one delete call
                // filtered by id.
                Set<Long> ids = new HashSet<>(resourceAbsorbs.size());
                for (DynamicObject resourceAbsorb : resourceAbsorbs) {
                    ids.add(resourceAbsorb.getLong("id"));
                }
                QFilter idQfilter = new QFilter("id", "in", ids);
                DeleteServiceHelper.delete("sca_resourceabsorb", new QFilter[]{idQfilter});
            }
        }
    }

}
