/*
 * Stores a DataDeDuplication choice as its constant's name string, and converts back through get
 * and set.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DataDeDuplicationConfigItem<T extends String> extends ConfigItem<String> {
    private static final long serialVersionUID = 8931373416479096259L;
    private static final Logger log = Logger.getLogger(DataDeDuplicationConfigItem.class.getName());

    public DataDeDuplicationConfigItem() {
        super();
    }

    public DataDeDuplicationConfigItem(DataDeDuplication d) {
        super(d.name());
    }

    /**
     * Any failure to turn the stored string into a DataDeDuplication, such as a name no constant
     * has, is logged as a warning and read as AUTOMATIC instead of throwing.
     */
    public DataDeDuplication get() {
        try {
            return DataDeDuplication.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e;
            e = new DebugException("Unable to read DataDeDuplicationConfigItem! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return DataDeDuplication.AUTOMATIC;
        }
    }

    public void set(DataDeDuplication d) {
        super.setValue(d.name());
    }

}
