/*
 * Stand-in for the treasury base module's date utilities.
 */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    /** Today, at the start of the day. */
    public static Date getCurrentDate() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The date's day, at its start (isStart) or at its end. */
    public static Date getDataFormat(Date date, boolean isStart) {
        LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        return Date.from((isStart ? day.atStartOfDay() : day.atTime(LocalTime.MAX)).atZone(ZoneId.systemDefault()).toInstant());
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
