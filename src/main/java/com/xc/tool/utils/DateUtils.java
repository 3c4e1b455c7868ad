/*
 * Chooses the largest unit whose threshold the millisecond count reaches, then divides the count
 * by that unit, rounding any remainder up.
 */
package com.xc.tool.utils;

import com.xc.tool.model.TimeUnitModel;

import java.math.BigDecimal;

public class DateUtils {

    /**
     * 获取时间单位
     *
     * @param num 毫秒数
     * @return
     */
    public static TimeUnitModel getTimeUnit(long num) {

        BigDecimal bigDecimal = new BigDecimal(num);
        String unit = "";
        // The thresholds are one second, minute, hour, day and 365-day year. Negative counts land
        // in this first branch unchanged.
        if (bigDecimal.longValue() < 1000) {
            unit = "\u6beb\u79d2";
        } else if (bigDecimal.longValue() < 60000) {
            // Rounding uses ROUND_UP at scale 0: 1001 ms becomes 2 seconds, and 61000 ms later
            // becomes 2 minutes.
            bigDecimal = bigDecimal.divide(new BigDecimal("1000"), 0, BigDecimal.ROUND_UP);
            unit = "\u79d2";
        } else if (bigDecimal.longValue() < 3600000) {
            bigDecimal = bigDecimal.divide(new BigDecimal("60000"), 0, BigDecimal.ROUND_UP);
            unit = "\u5206\u949f";
        } else if (bigDecimal.longValue() < 86400000) {
            bigDecimal = bigDecimal.divide(new BigDecimal("3600000"), 0, BigDecimal.ROUND_UP);
            unit = "\u5c0f\u65f6";
        } else if (bigDecimal.longValue() < 31536000000L) {
            bigDecimal = bigDecimal.divide(new BigDecimal("86400000"), 0, BigDecimal.ROUND_UP);
            unit = "\u5929";
        } else {
            bigDecimal = bigDecimal.divide(new BigDecimal("31536000000"), 0, BigDecimal.ROUND_UP);
            unit = "\u5e74";
        }

        return new TimeUnitModel(bigDecimal, unit);
    }
}
