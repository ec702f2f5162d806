package com.renrilin.messaging;

/**
 * Wraps protobuf messages for sending through the messaging layer.
 */
public class ProtoFactory {

    public static ProtoWrapper wrapMessage(com.google.protobuf.Message message) {
        return new ProtoWrapper(message);
    }
}
