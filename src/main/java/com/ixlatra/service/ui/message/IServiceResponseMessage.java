/*
 * Joins the desktop-service marker with the response contract, adding a success check and error
 * collection.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.IResponseMessage;

/**
 * The service's answer to a request of the desktop (it carries the request's id), with the errors that made the
 * request fail.
 */
public interface IServiceResponseMessage extends IServiceMessage, IResponseMessage {

    boolean isSuccess();

    /**
     * The return type allows chained calls such as addError(a).addError(b).
     */
    IServiceResponseMessage addError(Enum error, String... params);
}
