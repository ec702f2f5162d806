/*
 * Prints lines in the same bracketed form as Format42, using the simple class name and the method
 * name given by the caller, and bypasses any logging setup.
 */
package com.renrilin.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log-style lines straight to System.out, for messages given while the logging framework is not (or no
 * longer) set up: a config loaded before logging starts, a service part that has stopped.
 */
public class SystemOut {

    private SystemOut() {
    }

    public static void info(Class<?> clazz, String method, String message) {
        print("INFO", clazz, method, message, null);
    }

    public static void warning(Class<?> clazz, String method, String message) {
        print("WARNING", clazz, method, message, null);
    }

    public static void warning(Class<?> clazz, String method, String message, Throwable t) {
        print("WARNING", clazz, method, message, t);
    }

    private static void print(String level, Class<?> clazz, String method, String message, Throwable t) {
        // The time is read before the lock is taken, so a line can carry a time slightly earlier
        // than a line printed before it.
        String time = new SimpleDateFormat("MM.dd.yy HH:mm:ss.SSS").format(new Date());
        // One println for the line, so lines of concurrent callers do not interleave.
        synchronized (System.out) {
            System.out.println("[" + time + " " + level + " " + clazz.getSimpleName() + "." + method + "] " + message);
            if (t != null) {
                // The stack trace prints inside the same lock, so it stays directly below its
                // line.
                t.printStackTrace(System.out);
            }
        }
    }
}
