/*
 * A test message for the UI socket: the service answers it with another TestRepeatMessage that
 * carries a list of tokens.
 */
package com.ixlatra.service.ui.message;

import java.util.ArrayList;
import java.util.List;

/**
 * A test of the UI socket: the service answers it with a message of the same type that carries a list of tokens.
 */
public class TestRepeatMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 6083962316430735148L;

    /**
     * Starts as an empty list, so a default-built message returns an empty list rather than null.
     * The list constructor replaces it, and passing null stores null.
     */
    private List<String> tokens = new ArrayList<String>();

    public TestRepeatMessage() {
    }

    public TestRepeatMessage(List<String> tokens) {
        this.tokens = tokens;
    }

    public List<String> getTokens() {
        return this.tokens;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // The other message's list is taken by reference, so both messages share one list after
        // the copy.
        this.tokens = ((TestRepeatMessage) o).tokens;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ tokens=" + this.tokens + " ]";
    }
}
