package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间帮助类(bd_period: periodtype, begindate, enddate)
 */
public class PeriodHelper {

    /**
     * 期间的开始、结束时间: {begindate, enddate} of the period, or null when it is not found.
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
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
     * 开始期间到结束期间的所有期间ID: the periods of the start period's type whose begin date lies
     * from the start period's to the end period's, in date order; empty when either is missing.
     */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject startPeriod, DynamicObject endPeriod) {
        List<Object> periodIds = new ArrayList<>(12);
        if (startPeriod == null || endPeriod == null) {
            return periodIds;
        }
        QFilter filter = new QFilter("periodtype", "=", startPeriod.getLong("periodtype.id"));
        filter.and(new QFilter("begindate", ">=", startPeriod.getDate("begindate")));
        filter.and(new QFilter("begindate", "<=", endPeriod.getDate("begindate")));
        for (DynamicObject period : QueryServiceHelper.query("bd_period", "id", filter.toArray(), "begindate")) {
            periodIds.add(period.getLong("id"));
        }
        return periodIds;
    }
}
