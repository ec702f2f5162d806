/*
 * Stamps each alert with its creation time and the given text parameters. Guid and text key both
 * come from the runtime subclass's simple name, so all alerts of one subclass share one guid.
 */
package com.ixlatra.common.alert;

import java.util.Arrays;

/**
 * An alert whose guid and text key are its class's simple name.
 */
public abstract class AAlert implements IAlert {

    private static final long serialVersionUID = 1L;

    private final long time = System.currentTimeMillis();

    private final Object[] textParams;

    protected AAlert(Object... textParams) {
        this.textParams = textParams;
    }

    public String getGuid() {
        return getClass().getSimpleName();
    }

    public String getTextKey() {
        return getClass().getSimpleName();
    }

    public Object[] getTextParams() {
        return textParams;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        // With no parameters only the guid is shown.
        return getGuid() + (textParams.length > 0 ? Arrays.toString(textParams) : "");
    }
}
