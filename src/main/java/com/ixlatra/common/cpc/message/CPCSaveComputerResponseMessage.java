/*
 * Answer with no fields of its own: fromObject only passes the other object to the base class, and
 * getRemoteId returns this class's serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCSaveComputerMessage.
 */
public class CPCSaveComputerResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 9189813786013738838L;

    public CPCSaveComputerResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
    }
}
