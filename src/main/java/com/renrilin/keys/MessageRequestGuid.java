/*
 * Request key built only through of(); because equality needs the same class, it never matches
 * another key type holding the same number.
 */
package com.renrilin.keys;

/**
 * Typed key: the guid of one request message (an archive search a client asked for), so that its answers can be
 * matched to it.
 */
public final class MessageRequestGuid extends ALongKey {

    private static final long serialVersionUID = 1L;

    private MessageRequestGuid(long value) {
        super(value);
    }

    public static MessageRequestGuid of(long value) {
        return new MessageRequestGuid(value);
    }
}
