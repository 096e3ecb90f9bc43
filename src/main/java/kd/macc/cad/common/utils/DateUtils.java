package kd.macc.cad.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当天开始时间: 2021-04-30 20:00:00 --> 2021-04-30 00:00:00; null gives null.
     */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the default time zone, so the start of day follows the server's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 默认生效日期 1900-01-01 00:00:00: the effective date of a record with no dated start, the
     * same instant on every call.
     */
    public static Date getDefaultEffectDate() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field first, so the time is midnight and nothing of the current
        // time is carried over.
        calendar.clear();
        calendar.set(1900, Calendar.JANUARY, 1);
        return calendar.getTime();
    }

    /**
     * 默认失效日期 2999-12-31 00:00:00: the expiry date of an open-ended record, the same instant
     * on every call.
     */
    public static Date getDeFaultExpDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 解析短日期 yyyy-MM-dd ("2020-1-5" too); blank or unparseable text gives null.
     */
    public static Date parseShortDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            // A new formatter each call, as SimpleDateFormat is not thread-safe. It is lenient, so
            // "2020-13-01" rolls to 2021-01-01, and text after the date is ignored.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
