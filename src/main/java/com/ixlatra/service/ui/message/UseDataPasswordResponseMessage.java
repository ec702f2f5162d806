/*
 * Answers the data password request with no fields of its own; the serial version constant serves
 * as its remote id.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to UseDataPasswordRequestMessage; its errors tell why the data password was not taken.
 */
public class UseDataPasswordResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 997842796836734847L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
