/*
 * Handles the unaudit of material cost records. Its validator rejects a record when a
 * cal_costrecord or cal_initbill in status "C" uses the same material, material version and
 * auxiliary property with account type "D", under the same cost type and dated within the record's
 * effective and expiry dates. For the records that pass, the cad_calceffectiveresult that the
 * audit plugin stored under the same primary key is deleted inside the transaction.
 * onPreparePropertys loads the fields both steps read.
 */
package kd.macc.cad.opplugin.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description 物料成本反审核操作插件
 *
 */
public class MatCostUnAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the fields read by both the validator and beginOperationTransaction.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costtype");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("material");
        fieldKeys.add("matversion");
        fieldKeys.add("auxpty");
        fieldKeys.add("status");
        fieldKeys.add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Reports referenced records; the effective results are deleted in beginOperationTransaction.
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Each record is checked on its own with up to two exists queries.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject matInfo = dataEntity.getDataEntity();
                    // 判断物料成本是否已经被引用
                    if (isBeUsed(matInfo)) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("反审核失败，数据已被引用。",
                                        "MatCostUnAuditOpPlugin_0", "macc-cad-opplugin"));
                    }
                }
            }

            /**
             * 判断物料成本是否已经被引用
             */
            private Boolean isBeUsed(DynamicObject matInfo) {
                List<QFilter> qfList = new ArrayList<>(10);
                List<QFilter> baseList = new ArrayList<>(10);    // costtype在多个entity内指定含义，这里单独提出
                // 业务数据过滤
                baseList.add(new QFilter("costaccount.costtype", "=", matInfo.getLong("costtype.id")));
                // The date range is inclusive at both ends. A document dated exactly on the
                // effective date or on the expiry date counts as a reference.
                baseList.add(new QFilter("bizdate", ">=", matInfo.getDate("effectdate")));
                baseList.add(new QFilter("bizdate", "<=", matInfo.getDate("expdate")));
                // Only documents with billstatus "C" count.
                baseList.add(new QFilter("billstatus", "=", "C"));

                boolean exists;
                // 存货核算记录
                qfList.add(new QFilter("entry.material", "=", matInfo.getLong("material.id")));
                qfList.add(new QFilter("entry.mversion", "=", matInfo.getLong("matversion.id")));
                qfList.add(new QFilter("entry.assist", "=", matInfo.getLong("auxpty.id")));
                qfList.add(new QFilter("entry.accounttype", "=", "D"));
                qfList.addAll(baseList);
                // A hit in the cost records returns at once and skips the initial-bill query.
                exists = QueryServiceHelper.exists("cal_costrecord", qfList.toArray(new QFilter[0]));
                if (exists) {
                    return Boolean.TRUE;
                }

                // 期初业务记录
                qfList.clear();
                // The same list is reused after clear(), now with cal_initbill's entry paths, and
                // the shared base filters are appended again.
                qfList.add(new QFilter("entryentity.material", "=", matInfo.getLong("material.id")));
                qfList.add(new QFilter("entryentity.mversion", "=", matInfo.getLong("matversion.id")));
                qfList.add(new QFilter("entryentity.assist", "=", matInfo.getLong("auxpty.id")));
                qfList.add(new QFilter("entryentity.accounttype", "=", "D"));
                qfList.addAll(baseList);
                exists = QueryServiceHelper.exists("cal_initbill", qfList.toArray(new QFilter[0]));
                if (exists) {
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        });
    }

    /**
     * Deletes the effective results inside the unaudit transaction, for the records that passed
     * every validator only, before the unaudit sets their status to "A".
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Uses the same selection as the audit plugin, except that the status must be "C": the
        // cost type's type is not "1" and enable is "1". Records outside these conditions are left
        // as they are.
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject matInfo : e.getDataEntities()) {
            String type = matInfo.getString("costtype.type");
            if (!"1".equals(type) && "C".equals(matInfo.getString("status"))
                    && "1".equals(matInfo.getString("enable"))) {
                // The primary key is converted to a Long through its string form, matching the id
                // the audit plugin gave the effective result.
                ids.add(Long.valueOf(String.valueOf(matInfo.getPkValue())));
            }
        }

        // An empty id set skips the delete call.
        if (ids.size() > 0) {
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("cad_calceffectiveresult"), ids.toArray());
        }
    }
}
