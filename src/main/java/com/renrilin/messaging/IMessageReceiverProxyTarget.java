package com.renrilin.messaging;

/**
 * An object whose public receiveMessage methods take the responses to the requests it was given as context. The
 * request's session hands such a context back through MessageContext.getMessageReceiverProxyTarget.
 */
public interface IMessageReceiverProxyTarget {
}
