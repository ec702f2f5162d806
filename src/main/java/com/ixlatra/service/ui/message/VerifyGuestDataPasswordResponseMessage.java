/*
 * Answers a guest data password check and carries the request's user id, so the receiver can tell
 * which user's check this answers.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to VerifyGuestDataPasswordRequestMessage, for the same user; its errors tell a wrong password.
 */
public class VerifyGuestDataPasswordResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 4417630947386722251L;

    private int userId;

    public VerifyGuestDataPasswordResponseMessage() {
    }

    /**
     * Copies the user id from the request; the no-argument constructor leaves it 0.
     */
    public VerifyGuestDataPasswordResponseMessage(VerifyGuestDataPasswordRequestMessage request) {
        this.userId = request.getUserId();
    }

    public int getUserId() {
        return this.userId;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.userId = ((VerifyGuestDataPasswordResponseMessage) o).userId;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
