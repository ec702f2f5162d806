package com.ixlatra.service.ui.message;

/**
 * The service's answer to a request of the desktop, carrying the errors that made the request fail.
 */
public interface IServiceResponseMessage extends IServiceMessage {

    boolean isSuccess();

    IServiceResponseMessage addError(Enum error, String... params);
}
