/*
 * A ConfigItem whose value is a RunWindow. The four-argument constructor builds the window
 * directly; the no-argument one passes nothing to the ConfigItem base.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.RunWindow;
import com.renrilin.config.ConfigItem;
import com.renrilin.utils.Weekday;

import java.util.Set;

/**
 * A configuration item holding a backup run window.
 */
public class RunWindowConfigItem extends ConfigItem<RunWindow> {

    private static final long serialVersionUID = 1L;

    public RunWindowConfigItem() {
        super();
    }

    /**
     * @param always whether backup may run at any time
     * @param startTimeOfDay "HH:mm"
     * @param endTimeOfDay "HH:mm"
     */
    public RunWindowConfigItem(boolean always, String startTimeOfDay, String endTimeOfDay, Set<Weekday> days) {
        // RunWindow copies the day set, so the caller's set can change afterwards without touching
        // this item; an empty set gives a window that never opens unless always is true.
        super(new RunWindow(always, startTimeOfDay, endTimeOfDay, days));
    }
}
