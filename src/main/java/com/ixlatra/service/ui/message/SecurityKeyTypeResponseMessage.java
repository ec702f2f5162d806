package com.ixlatra.service.ui.message;

/**
 * The answer to SecurityKeyTypeRequestMessage.
 */
public class SecurityKeyTypeResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 8552469499979626675L;

    public SecurityKeyTypeResponseMessage() {
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
