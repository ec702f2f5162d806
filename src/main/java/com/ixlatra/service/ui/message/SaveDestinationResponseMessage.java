/*
 * The answer to SaveDestinationMessage, with no fields of its own. Success or failure lives in the
 * inherited response state.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to SaveDestinationMessage; its errors tell why the destination or its config was not saved.
 */
public class SaveDestinationResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 6242822574468073922L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
