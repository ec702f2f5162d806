/*
 * Answer with no fields of its own: fromObject only passes the other object to the base class, and
 * getRemoteId returns this class's serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

/**
 * The authority's answer to a CPCSaveChildComputerMessage.
 */
public class CPCSaveChildComputerResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 6342732962026653965L;

    public CPCSaveChildComputerResponseMessage() {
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
