/*
 * Holds a protobuf response together with the request id it inherits from ResponseMessage, which
 * toString shows.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.ResponseMessage;

/**
 * The protobuf response to a RequestProtoWrapper, carrying the request's id: when it is read on the requesting
 * session it finds the request's context, so it reaches the BlockingRequester that waits for it.
 */
public class ResponseProtoWrapper extends ResponseMessage {

    private static final long serialVersionUID = 1L;

    public static final long REMOTE_ID = -32673;

    private com.google.protobuf.Message message;

    protected ResponseProtoWrapper() {
    }

    public ResponseProtoWrapper(com.google.protobuf.Message message) {
        this.message = message;
    }

    public com.google.protobuf.Message getMessage() {
        return message;
    }

    @Override
    public void fromObject(Object obj) {
        // Copies only the protobuf message from the other wrapper; the request id is not copied
        // here.
        message = ((ResponseProtoWrapper) obj).message;
    }

    @Override
    public long getRemoteId() {
        return REMOTE_ID;
    }

    /**
     * The class of the protobuf message carried.
     */
    @Override
    public Class<?> getActualMessageClass() {
        // Throws NullPointerException while no message is set, as after the no-argument
        // constructor until fromObject runs.
        return message.getClass();
    }

    @Override
    public String toString() {
        return "ResponseProtoWrapper[" + message.getClass().getSimpleName() + ", requestId=" + requestId + "]";
    }
}
