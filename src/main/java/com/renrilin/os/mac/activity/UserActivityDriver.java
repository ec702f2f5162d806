/*
 * CoreGraphics is loaded when the nested interface is first used, that is, on the first
 * getIdleTime call rather than when this class loads.
 */
package com.renrilin.os.mac.activity;

import com.renrilin.activity.IUserActivityDriver;
import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * The user's idle time on a Macintosh: the seconds since the last input event of any kind in the user's session
 * (CoreGraphics' CGEventSourceSecondsSinceLastEventType). Runs on a Macintosh only.
 */
public class UserActivityDriver implements IUserActivityDriver {

    private interface CoreGraphics extends Library {
        CoreGraphics INSTANCE = Native.load("CoreGraphics", CoreGraphics.class);

        double CGEventSourceSecondsSinceLastEventType(int sourceStateId, int eventType);
    }

    /** kCGEventSourceStateCombinedSessionState */
    private static final int COMBINED_SESSION_STATE = 0;
    /** kCGAnyInputEventType (~0) */
    private static final int ANY_INPUT_EVENT = ~0;

    public long getIdleTime() {
        // Seconds are scaled to milliseconds and truncated: 2.5 s gives 2500, and 0.0004 s gives
        // 0.
        return (long) (CoreGraphics.INSTANCE.CGEventSourceSecondsSinceLastEventType(COMBINED_SESSION_STATE,
                ANY_INPUT_EVENT) * 1000);
    }
}
