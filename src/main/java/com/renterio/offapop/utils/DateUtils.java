/*
 * Two static date helpers: converting date text between SimpleDateFormat patterns, and a rounded
 * count of days between two dates.
 */
package com.renterio.offapop.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Milliseconds in 24 hours: 86,400,000.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Re-writes a date text from one pattern into another, e.g. "2024-05-01" from "yyyy-MM-dd"
     * to "dd-MMM-yyyy" gives "01-May-2024", and "20:00:00" from "HH:mm:ss" to "HH" gives "20".
     * Month names are English, as the server sends them. A null, blank or unparsable value gives "".
     */
    public static String formatDate(String value, String fromPattern, String toPattern) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range value rolls over:
            // "2024-13-01" read with "yyyy-MM-dd" becomes January 2025. A new formatter on each
            // call means no instance is shared between threads.
            Date date = new SimpleDateFormat(fromPattern, Locale.ENGLISH).parse(value.trim());
            return new SimpleDateFormat(toPattern, Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * Whole days from start to end (negative when end is earlier). Rounded, so a day that is an
     * hour shorter or longer at a daylight-saving change still counts as one day.
     */
    public static long daysBetween(Date start, Date end) {
        // Example: 23 hours is 0.96 days and 25 hours is 1.04 days, and both round to 1. A span of
        // -1.5 days rounds to -1, since Math.round rounds halves up.
        return Math.round((end.getTime() - start.getTime()) / (double) DAY_MILLIS);
    }
}
