/*
 * Reports the operating system's id for the running JVM process, read from
 * ProcessHandle.current().
 */
package com.renrilin.os.win.process;

/**
 * The running process as the OS knows it.
 */
public class ProcessUtil {

    private ProcessUtil() {
    }

    /**
     * The OS's id of this process (netstat shows it on Windows).
     */
    public static long getProcessID() {
        return ProcessHandle.current().pid();
    }
}
