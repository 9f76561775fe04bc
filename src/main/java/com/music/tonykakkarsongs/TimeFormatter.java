/*
 * Turns a millisecond play time into a clock string, dropping any partial second.
 */
package com.music.tonykakkarsongs;

import java.util.Locale;

/**
 * Formats play times.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour; negative times give "0:00". */
    public static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // 3725999 ms truncates to 3725 s, which is 1 hour, 2 minutes and 5 seconds and prints as
        // 1:02:05; 59999 ms gives 59 s and prints as 0:59.
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device's locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
