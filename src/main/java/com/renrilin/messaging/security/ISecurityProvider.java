/*
 * Lets the messaging layer plug in a session security scheme. Calls come in order:
 * secureSessionCreated, then secureSessionStarted, then encrypt and decrypt once the handshake has
 * installed a session cipher.
 */
package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.Session;

/**
 * Secures the sessions of a message provider: it runs a handshake on each new session, tells the session's
 * listener sessionReady once the session is secure, and then encrypts and decrypts the session's secure messages.
 */
public interface ISecurityProvider {

    /**
     * Called when the session is created, before any message is read from it.
     */
    void secureSessionCreated(Session session);

    /**
     * Called once the session is connected; starts the handshake.
     */
    void secureSessionStarted(Session session);

    /**
     * Serializes and encrypts the message for its own session; the shown implementation throws
     * when that session has no cipher yet.
     */
    byte[] encrypt(IMessage message) throws Exception;

    /**
     * Takes the session explicitly because the bytes are not yet a message that could supply it.
     */
    byte[] decrypt(Session session, byte[] encryptedData) throws Exception;
}
