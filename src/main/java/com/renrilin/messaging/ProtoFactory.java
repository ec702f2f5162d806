/*
 * Chooses the wrapper for an outgoing protobuf message. Requests, recognized by the suffix of the
 * descriptor's type name, get a RequestProtoWrapper that carries a request id. Messages the caller
 * marks as discardable get a DiscardableProtoWrapper, and everything else gets a plain
 * ProtoWrapper.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.IDiscardableMessage;

/**
 * Wraps protobuf messages for sending through the messaging layer. A message whose name ends in Request or
 * RequestMessage is a request and goes in a RequestProtoWrapper (its response comes back through
 * RequestProtoWrapper.reply); any other message in a plain ProtoWrapper.
 */
public class ProtoFactory {

    public static ProtoWrapper wrapMessage(com.google.protobuf.Message message) {
        return isRequest(message) ? new RequestProtoWrapper(message) : new ProtoWrapper(message);
    }

    /**
     * Wraps the message as one the session may drop rather than wait for when its send buffer is full.
     */
    public static ProtoWrapper wrapDiscardableMessage(com.google.protobuf.Message message) {
        // A request wrapped here gets no request id, since DiscardableProtoWrapper extends the
        // plain wrapper.
        return new DiscardableProtoWrapper(message);
    }

    private static boolean isRequest(com.google.protobuf.Message message) {
        String name = message.getDescriptorForType().getName();
        // Checks the short descriptor name, not the Java class: BackupRequest and
        // PingRequestMessage match, RequestStatus does not.
        return name.endsWith("Request") || name.endsWith("RequestMessage");
    }

    public static class DiscardableProtoWrapper extends ProtoWrapper implements IDiscardableMessage {

        private static final long serialVersionUID = 1L;

        /**
         * Differs from the remote ids of the other wrappers: -32670, -32671 and -32673.
         */
        public static final long REMOTE_ID = -32672;

        protected DiscardableProtoWrapper() {
        }

        public DiscardableProtoWrapper(com.google.protobuf.Message proto) {
            super(proto);
        }

        @Override
        public long getRemoteId() {
            return REMOTE_ID;
        }
    }
}
