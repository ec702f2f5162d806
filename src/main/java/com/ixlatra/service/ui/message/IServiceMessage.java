package com.ixlatra.service.ui.message;

import com.renrilin.messaging.ui.ISessionMessage;

/**
 * Marks the messages between the desktop and the service. The desktop's UI client connects with this type, so the
 * service's broadcasts of it reach the desktop, and the service hands the desktop's messages of it to its receiver.
 */
public interface IServiceMessage extends ISessionMessage {
}
