/*
 * Lists one message group, BACKUP, which message classes name through their MessageGroup
 * annotation.
 */
package com.renrilin.messaging.mde;

/**
 * The groups of messages that the message distribution engine hands to a work group of their own.
 */
public enum MessageGroupType {
    BACKUP
}
