/*
 * Builds startup, shutdown and message units, each tied to the context it is given; the factory
 * holds no state, so one instance can serve every queue.
 */
package com.renrilin.messaging.mde;

/**
 * Creates the units of work that the message queues hold.
 */
class UnitOfWorkFactory {

    StartupWork createStartupWork(UnitOfWorkContext unitOfWorkContext) {
        return new StartupWork(unitOfWorkContext);
    }

    ShutdownWork createShutdownWork(UnitOfWorkContext unitOfWorkContext) {
        return new ShutdownWork(unitOfWorkContext);
    }

    MessageWork createMessageWork(UnitOfWorkContext unitOfWorkContext, MessageInfo messageInfo) {
        return new MessageWork(unitOfWorkContext, messageInfo);
    }
}
