package com.ixlatra.service.ui.message;

/**
 * Marks the service's messages that answer the desktop's connect check (the status it asks for at connect).
 */
public interface IUIConnectCheckMessage {
}
