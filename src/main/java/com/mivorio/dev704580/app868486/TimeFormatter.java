package com.mivorio.dev704580.app868486;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the elapsed and total time views: "m:ss", or "h:mm:ss" from
 * one hour on. Example: 83000 gives "1:23", 3723000 gives "1:02:03". Negative values give "0:00".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        long seconds = millis > 0 ? millis / 1000 : 0;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
