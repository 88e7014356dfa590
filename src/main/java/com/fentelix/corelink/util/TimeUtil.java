/*
 * Static helpers for the current time as epoch seconds or milliseconds, for UTC "yyyy-MM-dd
 * HH:mm:ss" text, and for turning a length of time in seconds into a short label.
 */
package com.fentelix.corelink.util;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class TimeUtil {

    /**
     * Fixed to UTC, so formatNow and formatEpoch give the same text on every host, whatever its
     * zone.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneOffset.UTC);

    public static long nowSeconds() {
        return Instant.now().getEpochSecond();
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static String formatNow() {
        return FMT.format(Instant.now());
    }

    public static String formatEpoch(long epochSeconds) {
        return FMT.format(Instant.ofEpochSecond(epochSeconds));
    }

    /**
     * Only the two largest units are shown, and the rest is dropped: 90 gives "1m 30s", 3725 gives
     * m=62 and h=1, so "1h 2m", and 90000 gives "1d 1h".
     */
    public static String formatTime(long seconds) {
        if (seconds < 60) {
            return seconds + "s";
        }
        long m = seconds / 60;
        if (m < 60) {
            return m + "m " + (seconds % 60) + "s";
        }
        long h = m / 60;
        if (h < 24) {
            return h + "h " + (m % 60) + "m";
        }
        long d = h / 24;
        return d + "d " + (h % 24) + "h";
    }
}
