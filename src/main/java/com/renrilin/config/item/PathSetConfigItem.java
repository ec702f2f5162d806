/*
 * Holds a PathSet as a config value and passes path additions and clears through to it. It can
 * also rewrite path variables once: convertVariables sets a flag and a user home, and the next
 * setValue on an unlocked item runs PathSetVariables.replaceVariables on the incoming set before
 * storing it.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.io.path.PathSetVariables;

public class PathSetConfigItem extends ConfigItem<PathSet> {
    private static final long serialVersionUID = -6756882395707728054L;
    private boolean convertVariables;
    /**
     * Kept only from convertVariables until the next unlocked setValue, which resets it to null.
     */
    private String userHome;

    public PathSetConfigItem() {
        this(new PathSet());
    }

    public PathSetConfigItem(PathSet value) {
        super(value);
    }

    public boolean addPath(Path filePath) {
        return super.getValue().addPath(filePath);
    }

    public boolean removePath(Path filePath) {
        filePath.setSelected(false);
        return super.getValue().addPath(filePath);
    }

    public boolean isEmpty() {
        // A null value counts as empty, so callers need no separate null check.
        return super.getValue() == null || super.getValue().isEmpty();
    }

    public void clear() {
        super.getValue().clear();
    }

    /**
     * Converts path variables on next setValue() call.
     */
    public void convertVariables(String userHome) {
        this.convertVariables = true;
        this.userHome = userHome;
    }

    @Override
    public ConfigItem<PathSet> setValue(PathSet value) {
        // The reset sits in finally, so one convertVariables call converts at most once, even if
        // replaceVariables throws. A locked item leaves the flag set for a later setValue.
        if (convertVariables && !super.isLocked()) {
            try {
                PathSetVariables.replaceVariables(value, userHome);
            } finally {
                convertVariables = false;
                this.userHome = null;
            }
        }
        return super.setValue(value);
    }
}
