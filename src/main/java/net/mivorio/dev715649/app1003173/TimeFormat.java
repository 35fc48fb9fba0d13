/*
 * Turns milliseconds into a clock string: 3,723,000 ms is 3723 s and shows as "1:02:03", and
 * 65,000 ms shows as "1:05".
 */
package net.mivorio.dev715649.app1003173;

import java.util.Locale;

/** Track times as the player shows them: "m:ss", or "h:mm:ss" from an hour on. */
final class TimeFormat {
    private TimeFormat() {
    }

    static String formatTime(int milliseconds) {
        // Negative input counts as zero and integer division drops part seconds, so 999 ms shows
        // "0:00" and 59,999 ms shows "0:59".
        int seconds = Math.max(0, milliseconds) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
