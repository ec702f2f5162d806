/*
 * Exposes only the session cipher pair, so senders need nothing else of the session.
 */
package com.renrilin.messaging;

import com.renrilin.crypto.ICipherPair;

/**
 * A session as the message senders see it: the cipher pair that secures the messages sent on it (null when none).
 */
public interface IMessageSession {

    ICipherPair getSessionCipherPair();
}
