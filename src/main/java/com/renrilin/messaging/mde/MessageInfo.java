/*
 * Pairs a received message with its byte size, and reads the message's group from the MessageGroup
 * annotation on its class. Routing can then pick a work group without knowing the message type.
 */
package com.renrilin.messaging.mde;

import com.renrilin.messaging.IMessage;

/**
 * A received message waiting in a message queue, with its size in bytes (what back pressure counts).
 */
public class MessageInfo {

    private final IMessage message;
    private final int sizeOfMessageInBytes;

    public MessageInfo(IMessage message, int sizeOfMessageInBytes) {
        this.message = message;
        this.sizeOfMessageInBytes = sizeOfMessageInBytes;
    }

    public IMessage getMessage() {
        return message;
    }

    public int getSizeOfMessageInBytes() {
        return sizeOfMessageInBytes;
    }

    /**
     * The group that the message class names with {@link MessageGroup}, null if none.
     */
    public MessageGroupType getMessageGroupType() {
        // A null message and a class without the annotation both end as null, so callers must
        // treat null as having no group.
        MessageGroup group = message == null ? null : message.getClass().getAnnotation(MessageGroup.class);
        return group == null ? null : group.value();
    }

    @Override
    public String toString() {
        return "MessageInfo[" + (message == null ? null : message.getClass().getSimpleName()) + ", bytes=" + sizeOfMessageInBytes + "]";
    }
}
