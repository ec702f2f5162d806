/*
 * An answer with no fields of its own: everything it reports lives in the inherited response
 * state.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to RemoveFriendMessage; its errors tell why the friend was not removed.
 */
public class RemoveFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4187493935251901668L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
