/*
 * Checks shared by the fee-allocation confirm and unconfirm operations, applied before each
 * operation's own checks. validate() first calls validateAll once with the whole batch, then runs
 * validateCommon on each bill, and calls the subclass's validate(dataEntity) only for bills that
 * passed. Bills are split by entity key: plan bills only check whether their plan scheme's period
 * is closed, while other bills check the current period, cost close and voucher state. The three
 * maps cache lookups by cost account or by org, production org, account and period, so that bills
 * sharing those values in one batch are looked up once per validator instance.
 */
package kd.macc.cad.opplugin.feealloc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostCloseAccountHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.PlanFeeAllocHelper;

import org.apache.commons.lang.StringUtils;

public abstract class MfgAllocBaseValidator extends AbstractValidator {

    /**
     * Cost account id to current period id, filled lazily in validateCommon; an account whose
     * current period lookup returns null is not stored.
     */
    Map<Long, Long> accCurPeriodMap = new HashMap<>();// 账簿及当前期间

    /**
     * Cost account id to whether the account uses multiple factories; decides if the close-account
     * check runs.
     */
    Map<Long, Boolean> accEnableFactoryMap = new HashMap<>();// 账簿是否启用多工厂

    /**
     * Keyed "org@manuorg@costaccount@period", for example "1@2@3@4", to whether that combination
     * is cost-closed.
     */
    Map<String, Boolean> closeAccountMap = new HashMap<>();// 生产组织+账簿+期间是否成本关账

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        // A false result from validateAll stops the whole batch, so no bill gets the common or
        // per-bill checks.
        if (!validateAll(datas)) {
            return;
        }

        for (int i = 0; i < datas.length; i++) {
            ExtendedDataEntity dataEntity = datas[i];
            // 公共校验通过后再做各自的校验
            if(validateCommon(dataEntity)) {
                // Subclass checks run only when the common checks added no error, so each bill
                // gets at most one common error before its own.
                validate(dataEntity);
            }
        }
    }

    /**
     * 可以重写校验操作所有单据，比如存放本次事务临时变量
     * @param datas
     * @return
     */
    public boolean validateAll(ExtendedDataEntity[] datas) {
        return true;
    }

    public abstract void validate(ExtendedDataEntity dataEntity);

    /**
     * 校验公共逻辑
     * 1、账簿的当前期间与操作的期间是否一致
     * 2、操作的数据生产组织+账簿+当期期间是否成本关账
     * 3、已生成凭证不允许反确认
     * @param dataEntity
     * @return
     */
    public boolean validateCommon(ExtendedDataEntity dataEntity) {
        String entityType = this.getEntityKey();
        // These ids are read from the bill being validated and drive every lookup below.
        Long costaccountId = dataEntity.getDataEntity().getLong("costaccount.id");
        Long orgId = dataEntity.getDataEntity().getLong("org.id");
        // 非计划的校验
        if (!isPlanMfg(entityType)) {
            // 1、账簿当前期间是否一致
            Long curPeriodId = 0L;
            // On a miss the current period is fetched; if none exists curPeriodId stays 0, so the
            // comparison below fails for any bill whose period id is not 0.
            if (!accCurPeriodMap.containsKey(costaccountId)) {
                DynamicObject dyn = PeriodHelper.getCurrentPeriod(costaccountId);
                if (dyn != null) {
                    curPeriodId = dyn.getLong("id");
                    accCurPeriodMap.put(costaccountId, dyn.getLong("id"));
                }
            } else {
                curPeriodId = accCurPeriodMap.get(costaccountId);
            }
            if (!curPeriodId.equals(dataEntity.getDataEntity().getLong("period.id"))
                && !entityType.equals("cad_plannonprodalloc")) {
                String tips = ResManager.loadKDString("操作失败，不允许对非当前期间数据进行操作。", "MfgAllocBaseValidator_0",
                    "macc-cad-opplugin", new Object[] {});
                this.addErrorMessage(dataEntity, tips);
                return false;
            }

            // 2、生产组织关账则不允许操作
            if (!accEnableFactoryMap.containsKey(costaccountId)) {
                Boolean enableMulFactory = CostAccountHelper.isEnableMulFactory(costaccountId);
                accEnableFactoryMap.put(costaccountId, enableMulFactory);
            }
            // Only multi-factory accounts check close state per production org; other accounts
            // skip straight to the voucher check.
            if (accEnableFactoryMap.get(costaccountId)) {
                Long manuorgId = dataEntity.getDataEntity().getLong("manuorg.id");
                // 生产+账簿+期间判断是否关账
                String key = String.format("%s@%s@%s@%s", orgId, manuorgId, costaccountId, curPeriodId);
                // curPeriodId equals the bill's period here, because a mismatch already returned
                // above.
                if (!closeAccountMap.containsKey(key)) {
                    closeAccountMap.put(key,
                        CostCloseAccountHelper.checkIsCloseAccount(orgId, manuorgId, costaccountId, curPeriodId));
                }

                if (closeAccountMap.get(key)) {
                    String tips = ResManager.loadKDString("生产组织（%s）+成本账簿+当前期间已关账，不允许进行操作。",
                            "MfgAllocBaseValidator_1", "macc-cad-opplugin", new Object[] {});
                    // The message's %s is filled with the production org's name.
                    this.addErrorMessage(dataEntity, String.format(tips, dataEntity.getDataEntity().getString("manuorg.name")));
                    return false;
                }
            }

            // 3、已生成凭证不允许反确认
            String voucherNum = dataEntity.getDataEntity().getString("vouchernum");
            String operateKey = getOperateKey();
            // Applies only to the "op_unconfirm" operation; a non-blank voucher number on a bill
            // blocks unconfirming it.
            if (StringUtils.isNotBlank(voucherNum) && "op_unconfirm".equals(operateKey)) {
                String tips = ResManager.loadKDString("当前单据已生成了凭证，不允许反确认。",
                    "MfgAllocBaseValidator_2", "macc-cad-opplugin", new Object[] {});
                this.addErrorMessage(dataEntity, tips);
                return false;
            }
        } else {
            // 计划的校验：计划方案期间是否已关闭
            Long planSchemeId = dataEntity.getDataEntity().getLong("planscheme.id");
            // The helper returns a message text; an empty result means the plan scheme's period is
            // open, and any text becomes the bill's error.
            String tips = PlanFeeAllocHelper.checkPeriodClosed(planSchemeId,
                dataEntity.getDataEntity().getLong("period.id"));
            if (!CadEmptyUtils.isEmpty(tips)) {
                this.addErrorMessage(dataEntity, tips);
                return false;
            }
        }

        return true;
    }

	public boolean isPlanMfg(String entity) {
        // These four entity keys are treated as plan bills and take the plan-scheme branch of
        // validateCommon.
        if ("cad_plannonprodalloc".equals(entity) || "cad_planauxprodalloc".equals(entity)
                || "cad_planbasicalloc".equals(entity) || "cad_planfeebill".equals(entity)) {
			return true;
		}
		return false;
	}

}
