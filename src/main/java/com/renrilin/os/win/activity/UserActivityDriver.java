/*
 * Reports idle time in milliseconds of the system tick counter. If GetLastInputInfo fails it
 * answers 0, so a failure looks like current activity.
 */
package com.renrilin.os.win.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinUser;

/**
 * The user's idle time on Windows: the tick count now less the tick count of the last input (GetLastInputInfo).
 * Runs on Windows only.
 */
public class UserActivityDriver implements IUserActivityDriver {

    public long getIdleTime() {
        final WinUser.LASTINPUTINFO info = new WinUser.LASTINPUTINFO();
        if (!User32.INSTANCE.GetLastInputInfo(info)) {
            return 0L;
        }
        // both are 32-bit tick counts that wrap after 49.7 days: their difference stays right
        return (Kernel32.INSTANCE.GetTickCount() - info.dwTime) & 0xFFFFFFFFL;
    }
}
