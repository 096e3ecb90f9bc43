/*
 * Validates and completes saves of planned cost-driver bills stored as cad_plancostdriver. The
 * fields each step needs are first added to the load. A validator then checks every bill in the
 * batch: plan period closure, required cost driver and cost center, the production organization
 * under multi-factory accounting, at least one entry, duplicate cost center, driver and period
 * within the batch and among stored bills, and the benefit cost center on each entry row. Inside
 * the transaction, the production organization is cleared for organizations without multi-factory
 * accounting. At the end of the transaction each saved bill is reloaded so the driver's unit and
 * the summed entry quantity can be written back.
 */
package kd.macc.cad.opplugin.resourcerate;

import java.math.BigDecimal;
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class PlanCostDriverSaveOp extends AbstractOperationServicePlugIn {

    // 分配类别
    private final static String COSTCENTER = "COSTCENTER";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the fields that the validator, checkExists and beforeExecuteOperationTransaction
        // read later, so they are loaded on the bill objects; a field left out here would read as
        // empty in those steps.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");
        fieldKeys.add("entryentity");
        fieldKeys.add("benefcostcenter");
        fieldKeys.add("costcenter");
        fieldKeys.add("costobject");
        fieldKeys.add("costdriver");
        fieldKeys.add("entryqty");
        // 生产组织
        fieldKeys.add("manuorg");
        fieldKeys.add("appnum");
        fieldKeys.add("planscheme");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // uniqueData is shared by all bills in this save, so two bills in the same batch
                // with the same key are caught even though neither is stored yet.
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // 新增成本中心（校验是否重复添加
                Set<String> uniqueData = new HashSet<>(10);

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The period closure check runs before the required-field checks, so the
                    // continue statements below never skip it; its message goes through
                    // addErrorMessage, not addFatalErrorMessage.
                    checkPeriodEnableClosed(dataEntity);

                    DynamicObject diyBill = dataEntity.getDataEntity();
                    // 核算组织
                    long orgId = diyBill.getLong("org.id");
                    // 成本动因
                    DynamicObject costdriver = diyBill.getDynamicObject("costdriver");
                    if(CadEmptyUtils.isEmpty(costdriver)){
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("保存失败。请填写“成本动因”", "PlanCostDriverSaveOp_0", "macc-cad-opplugin", new Object[0]));
                        // Only this bill's checks end here; the next bill is still validated.
                        continue;
                    }
                    // The allocation class is read once here and used later in the entry row loop
                    // to decide whether benefit cost centers must be unique.
                    String allocClass = costdriver.getString("allocclass");
                    // 成本中心
                    DynamicObject costcenter = diyBill.getDynamicObject("costcenter");
                    if(CadEmptyUtils.isEmpty(costcenter)) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("保存失败。请填写“成本中心”", "PlanCostDriverSaveOp_1", "macc-cad-opplugin", new Object[0]));
                        continue;
                    }
                    String costCenterName = diyBill.getString("costcenter.name");
                    // 生产组织
                    DynamicObject manuorg = diyBill.getDynamicObject("manuorg");
                    // 组织是否开启了多工厂核算
                    boolean isOrgEnableMulFactory = OrgHelper.isOrgEnableMultiFactory(orgId);
                    // 开启了多工厂核算
                    if (isOrgEnableMulFactory) {
                        if (CadEmptyUtils.isEmpty(manuorg)) {
                            this.addFatalErrorMessage(dataEntity,
                                    ResManager.loadKDString("保存失败。不满足条件：核算组织开启多工厂核算时，生产组织为必录。", "PlanCostDriverSaveOp_2", "macc-cad-opplugin", new Object[0]));
                            continue;
                        }
                        // isProduce records whether the accounting organization itself has
                        // function "04" and is passed on to getAllToOrg. The chosen manuorg's
                        // primary key must appear in the returned list, so an empty list always
                        // rejects the bill.
                        boolean isProduce = OrgUnitServiceHelper.checkOrgFunction(orgId, "04");
                        List<Long> manuOrgIds = OrgUnitServiceHelper.getAllToOrg("10", "04", orgId, isProduce);
                        if(CadEmptyUtils.isEmpty(manuOrgIds) || !manuOrgIds.contains(manuorg.getPkValue())) {
                            this.addFatalErrorMessage(dataEntity,
                                    ResManager.loadKDString("保存失败。不满足条件：当前生产组织与核算组织无关联关系。", "PlanCostDriverSaveOp_3", "macc-cad-opplugin", new Object[0]));
                            continue;
                        }
                    }
                    // Entries are read only after the header checks pass, because each failed
                    // header check continues to the next bill.
                    List<DynamicObject> entryentity = diyBill.getDynamicObjectCollection("entryentity");
                    if (entryentity.size() == 0) {
                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，请至少维护一条明细信息。", "PlanCostDriverSaveOp_4", "macc-cad-opplugin", new Object[0]), costCenterName));
                        continue;
                    }

                    // 成本中心 + 成本动因 + 计划期间重复即报错
                    Long periodId = diyBill.getLong("period.id");
                    // Example: cost center 101, driver 202 and period 303 give "101@202@303"; the
                    // first bill with this key passes and each later one in the batch fails. The
                    // key leaves out org, costaccount and planscheme, which checkExists does
                    // compare.
                    String key = String.format("%s@%s@%s", costcenter.getPkValue(), costdriver.getPkValue(), periodId);
                    if (uniqueData.contains(key)) {
                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，【%1$s】 【%2$s】 在【%3$s】数值已维护。",
                                "PlanCostDriverSaveOp_7", "macc-cad-opplugin", new Object[0]), diyBill.getString("costcenter.name"), diyBill.getString("costdriver.name"), diyBill.getString("period.name")));
                    } else {
                        uniqueData.add(key);
                    }

                    // 保存时校验是否已存在
                    if (checkExists(diyBill)) {
                        // checkExists looks at stored bills, not the batch, so one bill can get
                        // both this error and the in-batch duplicate error above.
                        this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，【%1$s】 【%2$s】 在【%3$s】数值已维护。",
                                "PlanCostDriverSaveOp_7", "macc-cad-opplugin", new Object[0]),
                                diyBill.getString("costcenter.name"),
                                diyBill.getString("costdriver.name"),
                                diyBill.getString("period.name")));
                    }
                    // 分摊层级为【成本中心】时，明细中受益成本中心不可重复
                    Set<Long> benefcostcenterSet = new HashSet<>(16);

                    // Every row needs a benefit cost center; only when allocClass is COSTCENTER
                    // must the ids also differ. Example: rows with benefit centers 5, 7, 5 pass
                    // the first two rows, then fail on the third and stop the loop.
                    for (DynamicObject entry : entryentity) {
                        DynamicObject benefCostcenter = entry.getDynamicObject("benefcostcenter");
                        if(CadEmptyUtils.isEmpty(benefCostcenter)) {
                            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("保存失败。不满足条件：成本动因的分配层级为成本中心或成本核算对象时，受益成本中心为必录。", "PlanCostDriverSaveOp_5", "macc-cad-opplugin", new Object[0]));
                            // The first entry row missing a benefit cost center ends this bill's
                            // row checks; later bills are still checked.
                            break;
                        }
                        if(COSTCENTER.equals(allocClass)) {
                            if (benefcostcenterSet.contains(benefCostcenter.getLong("id"))) {
                                this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，分配层级为成本中心时，明细信息中受益成本中心不能重复，请重新选择。", "PlanCostDriverSaveOp_6", "macc-cad-opplugin", new Object[0])));
                                break;
                            } else {
                                benefcostcenterSet.add(benefCostcenter.getLong("id"));
                            }
                        }
                    }
                }
            }

            // planscheme and period may hold either a referenced object or a raw id, so both forms
            // are read. If either value is empty, no check is made. A non-empty message from
            // PlanFeeAllocHelper.checkPeriodClosed is reported as this bill's error.
            private void checkPeriodEnableClosed(ExtendedDataEntity dataEntity) {
                DynamicObject costDriverBill = dataEntity.getDataEntity();
                Long schemeId;
                if (costDriverBill.get("planscheme") instanceof DynamicObject) {
                    schemeId = costDriverBill.getLong("planscheme.id");
                } else {
                    schemeId = costDriverBill.getLong("planscheme");
                }
                Long periodId;
                if (costDriverBill.get("period") instanceof DynamicObject) {
                    periodId = costDriverBill.getLong("period.id");
                } else {
                    periodId = costDriverBill.getLong("period");
                }
                if (CadEmptyUtils.isEmpty(schemeId) || CadEmptyUtils.isEmpty(periodId)) {
                    return;
                }
                String errorMsg = PlanFeeAllocHelper.checkPeriodClosed(schemeId, periodId);
                if (!CadEmptyUtils.isEmpty(errorMsg)) {
                    this.addErrorMessage(dataEntity, errorMsg);
                }
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs inside the transaction before the write. Clearing manuorg here means bills of
        // organizations without multi-factory accounting are stored without one, which matches the
        // validator requiring it only when multi-factory accounting is on.
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            // 组织是否开启了多工厂核算
            boolean isOrgEnableMulFactory = OrgHelper.isOrgEnableMultiFactory(data.getLong("org.id"));
            if(!isOrgEnableMulFactory) {
                data.set("manuorg", null);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Each bill is handled by primary key, so the values written in setEntity come from a
        // fresh load of the saved data, not from the objects passed in.
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            Object id = data.getPkValue();
            setEntity(id);
        }
    }

    /**
     * Loads the bill with the full cad_plancostdriver type because qty and costbaseunit are not
     * among the fields prepared for this operation. When nothing loads for the id, the method
     * returns without any change.
     */
    private void setEntity(Object id) {
        Set<Object> fids = new HashSet<>();
        fids.add(id);
        DynamicObject[] costDriverBills = BusinessDataServiceHelper.load(fids.toArray(), EntityMetadataCache.getDataEntityType("cad_plancostdriver"));
        if (CadEmptyUtils.isEmpty(costDriverBills)) {
            return;
        }
        DynamicObject costdriver = costDriverBills[0].getDynamicObject("costdriver");
        // The bill's base unit is copied from the cost driver's unit id on every save.
        costDriverBills[0].set("costbaseunit", costdriver.getLong("unit.id"));

        List<DynamicObject> entryentitys = costDriverBills[0].getDynamicObjectCollection("entryentity");
        // With no entry rows the method returns before the update, so the costbaseunit value set
        // above is not written either.
        if (CadEmptyUtils.isEmpty(entryentitys)) {
            return;
        }
        // qty is the plain sum of the entry quantities. Example: rows of 2.5, 4 and 0.5 give 7.0.
        BigDecimal sum = new BigDecimal(0);
        for (DynamicObject entry : entryentitys) {
            BigDecimal entryQty = entry.getBigDecimal("entryqty");
            sum = sum.add(entryQty);
        }
        costDriverBills[0].set("qty", sum);
        // Writes the reloaded bill back with the new base unit and quantity.
        SaveServiceHelper.update(costDriverBills);
    }

    /**
     * 校验是否已存在
     */
    private boolean checkExists(DynamicObject dataEntity) {
        // Looks for another stored bill, meaning a different id so a re-save never matches itself,
        // with the same org, cost account, period, cost center, cost driver and plan scheme. org,
        // costaccount and costdriver are read without a null check, while the other three fall
        // back to 0.
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costDriver = dataEntity.getDynamicObject("costdriver");
        DynamicObject period = dataEntity.getDynamicObject("period");
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        DynamicObject planscheme = dataEntity.getDynamicObject("planscheme");
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "!=", dataEntity.getPkValue()),
                new QFilter("org", "=", org.getPkValue()),
                new QFilter("costaccount", "=", costAccount.getPkValue()),
                // 非必录字段可能为空,为空时查询条件改为0
                new QFilter("period", "=", period == null? 0L: period.getPkValue()),
                new QFilter("costcenter", "=", costCenter == null? 0L: costCenter.getPkValue()),
                new QFilter("costdriver", "=", costDriver.getPkValue()),
                new QFilter("planscheme", "=", planscheme == null? 0L: planscheme.getPkValue())
        };
        if (QueryServiceHelper.exists("cad_plancostdriver", filters)) {
            return true;
        }
        return false;
    }
}
