/*
 * Lets an item report its own estimated size inside messages.
 */
package com.renrilin.messaging;

/**
 * An object carried inside messages that estimates its own size for MessageSizeEstimator.
 */
public interface IMessageItem {

    int getMessageItemSizeEstimate();
}
