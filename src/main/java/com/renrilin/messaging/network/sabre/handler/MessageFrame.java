/*
 * Writes the frame layout that MessageDecoder reads back. The size limit applies to the length
 * field, which counts the kind, the name length, the name and the payload but not the 4-byte
 * prefix itself.
 */
package com.renrilin.messaging.network.sabre.handler;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.TooLongFrameException;

import java.nio.charset.StandardCharsets;

/**
 * The frame a message travels in: the length of what follows (int), the kind (byte: LEGACY or PROTO), the length of
 * the message's class name (short), the class name (UTF-8) and the message's bytes.
 */
final class MessageFrame {

    static final byte LEGACY = 'L';
    static final byte PROTO = 'P';

    private MessageFrame() {
    }

    static void write(ByteBuf out, byte kind, String className, byte[] payload, int maxMessageSize) throws TooLongFrameException {
        byte[] name = className.getBytes(StandardCharsets.UTF_8);
        // For example, a 10-byte class name with a 100-byte payload gives 1+2+10+100=113.
        int length = 1 + 2 + name.length + payload.length;
        // The check comes before anything is written, so an oversized message leaves out
        // unchanged.
        if (length > maxMessageSize) {
            throw new TooLongFrameException("Message of " + length + " bytes exceeds the maximum of " + maxMessageSize + ", class=" + className);
        }
        out.writeInt(length);
        out.writeByte(kind);
        out.writeShort(name.length);
        out.writeBytes(name);
        out.writeBytes(payload);
    }
}
