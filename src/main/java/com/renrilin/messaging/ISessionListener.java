/*
 * Receives a message provider's lifecycle callbacks for each Session it opens: created, then
 * ready, then ended.
 */
package com.renrilin.messaging;

/**
 * Told by a message provider when a session it opened is created, when it is ready to carry messages (after the
 * security handshake, where there is one) and when it has ended.
 */
public interface ISessionListener {

    void sessionCreated(Session session);

    void sessionReady(Session session);

    void sessionEnded(Session session);
}
