package com.renrilin.backup.event;

/**
 * Marks a receiver of backup events. It is wrapped in a Listener, which calls its handleEvent overload for the
 * class of each event.
 */
public interface IBackupListener {
}
