/*
 * Wraps source identity properties as the single object of an ObjectMessage, and getProperties
 * reads them back with a cast. The serialVersionUID serves as the remote id.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.messaging.message.ObjectMessage;

public final class SyncManifestPropertiesMessage extends ObjectMessage implements IBackupSourceSyncMessage {

    private static final long serialVersionUID = 5786942070999271647L;

    public SyncManifestPropertiesMessage() {}

    public SyncManifestPropertiesMessage(BackupSourceIdentityProperties props) {
        super(props);
    }

    public BackupSourceIdentityProperties getProperties() {
        return (BackupSourceIdentityProperties) super.getObject();
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
