/*
 * Reply with no fields of its own; success depends only on the inherited errors.
 */
package com.ixlatra.service.ui.message;

public class FriendInviteResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -3733049077078048210L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
