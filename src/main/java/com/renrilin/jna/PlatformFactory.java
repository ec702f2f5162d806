/*
 * Hands out one shared binding per system, or null when the running system is not that one, so
 * callers must check for null.
 */
package com.renrilin.jna;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

/**
 * The platform bindings of the system the client runs on.
 */
public class PlatformFactory {

    /**
     * Both are created at class load on every system; neither constructor does native work, and
     * DarwinPlatform loads its library only within its calls.
     */
    private static final LinuxPlatform LINUX = new LinuxPlatform();

    private static final DarwinPlatform DARWIN = new DarwinPlatform();

    /**
     * The Linux platform; null on other systems.
     */
    public static LinuxPlatform getLinuxPlatform() {
        return SystemProperties.getOs() == Os.Linux ? LINUX : null;
    }

    /**
     * The macOS platform; null on other systems.
     */
    public static DarwinPlatform getDarwinPlatform() {
        return SystemProperties.getOs() == Os.Macintosh ? DARWIN : null;
    }
}
