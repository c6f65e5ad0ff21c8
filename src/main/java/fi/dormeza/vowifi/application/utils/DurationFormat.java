package fi.dormeza.vowifi.application.utils;

import java.util.Locale;

/**
 * Formats a call duration: m:ss under an hour, h:mm:ss from an hour on.
 */
public final class DurationFormat {

    public static String format(long millis) {
        // Truncated to whole seconds: 3725000 ms gives 1:02:05, 59999 ms gives 0:59.
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
