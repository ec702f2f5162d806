package com.renrilin.plan.planevent;

/**
 * The handler of plan event messages as the security manager hands it out (ISecurityManager.getEventMessageHandler()).
 */
public interface IPlanEventMessageHandler {
}
