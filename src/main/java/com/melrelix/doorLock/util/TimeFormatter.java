/*
 * Turns epoch milliseconds into a display string in the device's time zone and default locale.
 */
package com.melrelix.doorLock.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    /**
     * Formats milliseconds as local time, e.g. "2026-12-12 23:18:16".
     */
    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
