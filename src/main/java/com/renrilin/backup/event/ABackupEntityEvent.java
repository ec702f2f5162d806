/*
 * Gives entity events a common source, name and text. The entity is returned both by
 * getBackupEntity and by getSource. The name is the runtime class's simple name, so subclasses
 * inherit a correct getName.
 */
package com.renrilin.backup.event;

import com.renrilin.backup.IBackupEntity;

/**
 * Base of the events that a backup entity (a client or a server) sends about itself.
 */
public abstract class ABackupEntityEvent implements IBackupEvent {

    private static final long serialVersionUID = 1L;

    /**
     * transient: after Java serialization the entity comes back null, and so does getSource.
     */
    private final transient IBackupEntity backupEntity;

    public ABackupEntityEvent(IBackupEntity backupEntity) {
        this.backupEntity = backupEntity;
    }

    public IBackupEntity getBackupEntity() {
        return backupEntity;
    }

    @Override
    public Object getSource() {
        return backupEntity;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getName() + "[backupEntity=" + backupEntity + "]";
    }
}
