package com.ixlatra.service.event;

/**
 * Posted on the service's event bus once the service has started and is ready.
 */
public class ServiceReadyEvent {
}
