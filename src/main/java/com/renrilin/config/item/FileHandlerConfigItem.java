package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.logging.FileHandlerParams;

/**
 * A config item holding the settings of a rotating log file.
 */
public class FileHandlerConfigItem extends ConfigItem<FileHandlerParams> {

    private static final long serialVersionUID = 1L;

    public FileHandlerConfigItem() {
    }

    public FileHandlerConfigItem(String pattern, int limit, int count, boolean append) {
        super(new FileHandlerParams(pattern, limit, count, append));
    }

    public String getPattern() {
        return getValue().getPattern();
    }

    public void setPattern(String pattern) {
        final FileHandlerParams p = getValue();
        setValue(new FileHandlerParams(pattern, p.getLimit(), p.getCount(), p.isAppend()));
    }
}
