/*
 * Two static formatters: one turns milliseconds since the epoch into a sortable timestamp, the
 * other turns seconds into a clock reading.
 */
package com.melbelio.jinxingda.bean;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormater {

    /**
     * e.g. "20261217115600", for file names.
     */
    public static String formatYMD_HMS(long time) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(time));
    }

    /**
     * Seconds as hours:minutes:seconds, e.g. 75 gives "00:01:15".
     */
    public static String showRecordingTimeFormat(int seconds) {
        // For 3725: 3725 / 3600 = 1, 3725 / 60 % 60 = 2 and 3725 % 60 = 5, so "01:02:05". %02d is
        // only a minimum width, so 100 hours or more prints three hour digits.
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
