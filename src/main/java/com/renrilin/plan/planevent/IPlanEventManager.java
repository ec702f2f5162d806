package com.renrilin.plan.planevent;

/**
 * The plan event manager as the security manager hands it out (ISecurityManager.getPlanEventManager()).
 */
public interface IPlanEventManager {
}
