/*
 * Writes timestamped, level-tagged log lines to the console: error goes to standard error, while
 * info, debug and warn all go to standard output, each stamped with the current time in the
 * system's default zone.
 */
package com.garletia.dias.util;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class ConsoleLogger {

    /**
     * One shared formatter is enough because DateTimeFormatter is immutable and thread-safe; the
     * trailing z adds the time-zone name.
     */
    private static final DateTimeFormatter LOG_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS z");

    private static String now() {
        return ZonedDateTime.now().format(LOG_TIME_FORMAT);
    }

    public static void error(String text) {
        System.err.println(String.format("[%s] ERROR: %s", now(), text));
    }

    public static void info(String text) {
        System.out.println(String.format("[%s] INFO: %s", now(), text));
    }

    public static void debug(String text) {
        System.out.println(String.format("[%s] DEBUG: %s", now(), text));
    }

    public static void warn(String text) {
        System.out.println(String.format("[%s] WARN: %s", now(), text));
    }
}
