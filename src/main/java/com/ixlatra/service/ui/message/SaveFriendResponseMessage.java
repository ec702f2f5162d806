/*
 * The answer to SaveFriendMessage, with no fields of its own. Its errors travel in the inherited
 * response state.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to SaveFriendMessage; its errors tell why the friend or its config was not saved.
 */
public class SaveFriendResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 7692159268545585693L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
