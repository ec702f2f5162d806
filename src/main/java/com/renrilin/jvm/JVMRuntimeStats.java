/*
 * Builds a one-line summary of the JVM heap in whole megabytes, for log lines.
 */
package com.renrilin.jvm;

/**
 * Memory figures of the running JVM, for logs.
 */
public class JVMRuntimeStats {

    public static String buildMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long mb = 1024 * 1024;
        // Used is total minus free, and integer division truncates, so 1.9 MB shows as 1MB.
        return "max=" + runtime.maxMemory() / mb + "MB, total=" + runtime.totalMemory() / mb + "MB, free="
                + runtime.freeMemory() / mb + "MB, used=" + (runtime.totalMemory() - runtime.freeMemory()) / mb + "MB";
    }
}
