package com.ixlatra.service.proxy;

/**
 * Posted on the service's event bus when the proxy configuration has changed.
 */
public class ProxyChangedEvent {
}
