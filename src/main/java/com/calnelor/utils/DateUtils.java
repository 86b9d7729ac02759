/*
 * Compares a java.util.Date with the present, either by exact instant or by calendar day in the
 * system's default time zone.
 */
package com.calnelor.utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtils {

    private DateUtils() {
    }

    /**
     * Whether the date is still ahead. With wholeDay the comparison is by calendar day, so a date
     * of today counts as ahead until the day ends; otherwise the exact instant must be after now.
     */
    public static boolean afterNow(Date date, boolean wholeDay) {
        if (wholeDay) {
            // For example, a date of today at 00:00 gives true here, while the instant comparison
            // below would give false.
            LocalDate day = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            return !day.isBefore(LocalDate.now());
        }
        return date.after(new Date());
    }
}
