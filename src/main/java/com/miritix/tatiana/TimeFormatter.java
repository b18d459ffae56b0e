package com.miritix.tatiana;

import java.util.Locale;

/**
 * Formats a time in ms as "m:ss", minutes going past 59: 75000 gives "1:15".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
