/*
 * Turns a count of seconds into the clock-style text shown for a track's length.
 */
package com.zenrelor.el.jaylani.sonlikaer;

import java.util.Locale;

final class TimeUtils {

    private TimeUtils() {
    }

    // "m:ss" below an hour ("0:00", "1:05"), "h:mm:ss" from an hour on.
    static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        // For 3725 seconds: hours 1, 3725 / 60 = 62, 62 % 60 = 2 minutes, 5 seconds, so "1:02:05".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        // Locale.US keeps the digits ASCII whatever the device's language.
        return hours > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs) :
                String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
