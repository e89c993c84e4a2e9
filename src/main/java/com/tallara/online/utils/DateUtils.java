package com.tallara.online.utils;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /**
     * @return midnight of the first day of the current month
     */
    public static Date getFirstDayOfMonth() {
        // Calendar.getInstance() uses the default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * @return now plus the given number of days
     */
    public static Date addDays(int days) {
        // The time of day is kept, and month ends roll over. For example, 31 January plus 1 gives
        // 1 February at the same time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
