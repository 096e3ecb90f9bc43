package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 期间帮助类(bd_period: periodtype, begindate, enddate)
 */
public class PeriodHelper {

    /**
     * 期间的开始、结束时间: {begindate, enddate} of the period, or null when it is not found.
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        // A null id gives null, the same as a period that is not found.
        if (periodId == null) {
            return null;
        }
        DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache("bd_period", "id,begindate,enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            return null;
        }
        return new Date[]{period.getDate("begindate"), period.getDate("enddate")};
    }

    /**
     * 成本账簿的当前期间: the current period (bd_period) that the 核算期间设置 (cal_sysctrlentity)
     * gives the cost account, or null when none is set.
     */
    public static DynamicObject getCurrentPeriod(Long costaccountId) {
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod currentperiod",
                new QFilter[]{new QFilter("entry.costaccount", "=", costaccountId)});
        // A missing setting row and a zero current period both mean none is set.
        if (sysCtrl == null || sysCtrl.getLong("currentperiod") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(sysCtrl.getLong("currentperiod"), "bd_period");
    }

    /**
     * 成本账簿的当前期间和上一期间ID: the current period, then the latest period of the same type
     * that begins before it (when there is one); empty when the account has no current period.
     */
    public static List<Long> getCurrentPreviousPeriod(long costAccountId) {
        List<Long> periodIds = new ArrayList<>(2);
        DynamicObject currentPeriod = getCurrentPeriod(costAccountId);
        if (currentPeriod == null) {
            return periodIds;
        }
        periodIds.add(currentPeriod.getLong("id"));
        // The previous period is sought only within the current period's type.
        QFilter filter = new QFilter("periodtype", "=", currentPeriod.getLong("periodtype.id"));
        // Strictly before, so the current period itself is never taken as its own predecessor.
        filter.and(new QFilter("begindate", "<", currentPeriod.getDate("begindate")));
        // Newest first, so the first row is the nearest earlier period.
        DynamicObjectCollection previous = QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate desc");
        if (!previous.isEmpty()) {
            // The first period of a type has no predecessor, so the list then holds only the
            // current id.
            periodIds.add(previous.get(0).getLong("id"));
        }
        return periodIds;
    }

    /**
     * 日期所在的期间: the period of the cost account's period type (cal_bd_costaccount.calpolicy →
     * cal_bd_calpolicy.periodtype) whose begin date is on or before the date and whose end date is
     * on or after that day; null when none is.
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.periodtype.id periodtype",
                new QFilter[]{new QFilter("id", "=", costAccountId)});
        // A null date or an unknown cost account gives null.
        if (costAccount == null || date == null) {
            return null;
        }
        QFilter filter = new QFilter("periodtype", "=", costAccount.getLong("periodtype"));
        filter.and(new QFilter("begindate", "<=", date));
        // The end date is compared with the day's start, so 2021-04-30 20:00 still falls in a
        // period whose enddate is 2021-04-30 00:00.
        filter.and(new QFilter("enddate", ">=", DateUtils.getDayStartTime(date)));
        return QueryServiceHelper.queryOne("bd_period", "id,number,name,begindate,enddate", filter.toArray());
    }

    /**
     * 开始期间到结束期间的所有期间ID: the periods of the start period's type whose begin date lies
     * from the start period's to the end period's, in date order; empty when either is missing.
     */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        List<Object> periodIds = new ArrayList<>(12);
        if (startPeriod == null || endPeriod == null) {
            return periodIds;
        }
        // Only the start period's type is used; the end period's type is not checked.
        QFilter filter = new QFilter("periodtype", "=", startPeriod.getLong("periodtype.id"));
        filter.and(new QFilter("begindate", ">=", startPeriod.getDate("begindate")));
        // Both bounds are inclusive, so the start and end periods are listed; an end that begins
        // before the start gives an empty list.
        filter.and(new QFilter("begindate", "<=", endPeriod.getDate("begindate")));
        // Ascending begindate gives date order.
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate")) {
            periodIds.add(period.getLong("id"));
        }
        return periodIds;
    }
}
