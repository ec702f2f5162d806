/*
 * Event raised with the source entity and the RestoreJob that has started; the job is held final
 * and returned unchanged.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.RestoreJob;

public class RestoreStartedEvent extends ABackupEntityEvent {

    /**
     * Package-private instead of private; Java serialization reads serialVersionUID either way.
     */
    static final long serialVersionUID = 4205457164379105777L;

    private final RestoreJob job;

    public RestoreStartedEvent(final IBackupEntity source, final RestoreJob job) {
        super(source);
        this.job = job;
    }

    public RestoreJob getRestoreJob() {
        return job;
    }

}
