package com.ixlatra.service.ui.message;

import com.renrilin.messaging.ui.ISessionMessage;

/**
 * Marks the messages between the tray and the service. The tray's UI client connects with this type, so the
 * service's broadcasts of it reach the tray (as IServiceMessage does for the desktop).
 */
public interface ITrayMessage extends ISessionMessage {
}
