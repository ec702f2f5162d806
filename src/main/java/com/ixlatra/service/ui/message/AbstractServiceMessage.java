/*
 * Base of the service's messages that answer no request. It gives each message an event name equal
 * to its class's simple name, and a source that stays local because it is transient.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.event.IEvent;
import com.renrilin.messaging.message.Message;

/**
 * Base of the service's messages to the desktop that answer no request (broadcasts and updates). Like
 * AbstractServiceResponseMessage it is an event, so the desktop publishes it to its listeners as it comes.
 */
public abstract class AbstractServiceMessage extends Message implements IServiceMessage, IEvent {

    private static final long serialVersionUID = -3082748112237483678L;

    /**
     * Transient, so the source is not part of the message that is sent and is null after
     * deserialization.
     */
    private transient Object source;

    public void setSource(Object source) {
        this.source = source;
    }

    @Override
    public Object getSource() {
        return this.source;
    }

    @Override
    public String getName() {
        // Example: a subclass named FooMessage is named "FooMessage"; renaming a class changes its
        // event name.
        return this.getClass().getSimpleName();
    }
}
