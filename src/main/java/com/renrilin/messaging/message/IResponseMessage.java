/*
 * Lets the request's id be written onto a response so the response can be matched back to its
 * request.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * The response to a request, carrying the request's id.
 */
public interface IResponseMessage extends IMessage {

    long getRequestId();

    void setRequestId(long requestId);
}
