/*
 * Stores a Compression choice as its constant's name string, and converts back through get and
 * set.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.config.ConfigItem;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CompressionConfigItem<T extends String> extends ConfigItem<String> {
    private static final long serialVersionUID = -9062968789779016172L;
    private static final Logger log = Logger.getLogger(CompressionConfigItem.class.getName());

    public CompressionConfigItem() {
        super();
    }

    public CompressionConfigItem(Compression compression) {
        super(compression.name());
    }

    /**
     * Any failure to turn the stored string into a Compression, such as a name no constant has, is
     * logged as a warning and read as Compression.ON instead of throwing.
     */
    public Compression get() {
        try {
            return Compression.valueOf(super.getValue());
        } catch (Throwable t) {
            DebugException e;
            e = new DebugException("Unable to read CompressionConfigItem! " + this);
            log.log(Level.WARNING, "" + e.getMessage(), e);
            return Compression.ON;
        }
    }

    public void set(Compression compression) {
        super.setValue(compression.name());
    }

}
