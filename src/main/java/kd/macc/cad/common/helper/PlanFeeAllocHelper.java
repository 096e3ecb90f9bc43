/*
 * Checks whether a period can be used under a plan scheme (cad_planscheme). It loads the scheme
 * and turns each entry's start and end periods into the period ids between them through
 * PeriodHelper. The first entry whose range holds the period decides the result. The result is a
 * localized error text, or an empty string when the period is usable.
 */
package kd.macc.cad.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 计划费用分配帮助类
 */
public class PlanFeeAllocHelper {

    /**
     * 校验计划方案的期间是否可用、关闭: the scheme's entry whose start-to-end range holds the period
     * must be enabled ("1") and not closed ("1"); gives the error text, or "" when the period is
     * usable.
     */
    public static String checkPeriodClosed(Long planSchemeId, Long periodId) {
        // A null scheme id skips the load and is reported as a missing scheme, the same as an id
        // with no record.
        DynamicObject scheme = planSchemeId == null ? null : BusinessDataServiceHelper.loadSingle(planSchemeId, "cad_planscheme");
        if (scheme == null) {
            return ResManager.loadKDString("计划方案不存在。", "PlanFeeAllocHelper_0", "macc-cad-common");
        }
        // Entries are tried in stored order and the first one whose range holds the period
        // returns, so later overlapping entries are never read; with entries Jan–Mar and Mar–Jun,
        // period Mar is judged by the first.
        for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
            List<Object> periodIds = PeriodHelper.getStart2EndAllPeriodIds(entry.getDynamicObject("startperiod"),
                    entry.getDynamicObject("endperiod"));
            if (!periodIds.contains(periodId)) {
                continue;
            }
            // Anything other than exactly "1", including null, counts as not enabled; this check
            // runs before the closed check, so an entry that is both disabled and closed reports
            // not enabled.
            if (!"1".equals(entry.getString("enabled"))) {
                return String.format(ResManager.loadKDString("计划方案【%s】的该期间未启用。", "PlanFeeAllocHelper_1",
                        "macc-cad-common"), scheme.getString("name"));
            }
            if ("1".equals(entry.getString("close"))) {
                return String.format(ResManager.loadKDString("计划方案【%s】的该期间已关闭。", "PlanFeeAllocHelper_2",
                        "macc-cad-common"), scheme.getString("name"));
            }
            return "";
        }
        // Reached when no entry's range holds the period, which includes a scheme with no entries
        // and a null period id.
        return String.format(ResManager.loadKDString("计划方案【%s】中不存在该期间。", "PlanFeeAllocHelper_3",
                "macc-cad-common"), scheme.getString("name"));
    }
}
