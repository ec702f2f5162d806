package com.renrilin.backup.event;

import com.renrilin.event.IEvent;

import java.io.Serializable;

/**
 * An event of the backup engine. The backup manager's publisher delivers every IBackupEvent to the backup
 * listeners.
 */
public interface IBackupEvent extends IEvent, Serializable {
}
