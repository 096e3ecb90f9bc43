/*
 * Mutable carrier of one allocation group's keys. The fee-allocation services build their bill
 * query filters from it. Each field is read and written only through its accessor pair, with no
 * checks.
 */
package kd.macc.cad.common.dto;

import java.util.List;
import java.util.Set;

/**
 * 费用分配参数: one group of allocation bills (核算组织+成本账簿+期间+计划方案), with the
 * manufacturing orgs of the group and, for a multi-factory org, their cost centers
 */
public class MfgFeeAllocImportParam {
    /**
     * Form number of an allocation bill; the non-production service tests it to choose the plan or
     * the actual forms.
     */
    private String entityType;
    private Long org;
    private Long costaccount;
    private Long period;
    /**
     * Added to the group filter only for plan forms.
     */
    private Long planscheme;
    /**
     * When blank, the group filter does not restrict bills by app.
     */
    private String appnum;
    private List<Long> manuorg;
    /**
     * When true, the group filter restricts bills to costCenterIds, and a null set is replaced by
     * an empty one.
     */
    private boolean enableFactory;
    private Set<Long> costCenterIds;

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public Long getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(Long costaccount) {
        this.costaccount = costaccount;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getPlanscheme() {
        return planscheme;
    }

    public void setPlanscheme(Long planscheme) {
        this.planscheme = planscheme;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public List<Long> getManuorg() {
        return manuorg;
    }

    public void setManuorg(List<Long> manuorg) {
        this.manuorg = manuorg;
    }

    public boolean isEnableFactory() {
        return enableFactory;
    }

    public void setEnableFactory(boolean enableFactory) {
        this.enableFactory = enableFactory;
    }

    public Set<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(Set<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }
}
