/*
 * Carries a backup source's identity properties under a sync timestamp. They are stored in slot 1
 * of the inherited array and read back with a cast in getProperties, and the remote id is the
 * serialization constant.
 */
package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;

public final class SyncManifestPropertiesMessage extends ABackupSyncMessage implements IBackupClientSyncMessage {

    private static final long serialVersionUID = 5786942070999271647L;
    private static final int PROPS = 1;

    public SyncManifestPropertiesMessage() {

    }

    public SyncManifestPropertiesMessage(long syncTimestamp, BackupSourceIdentityProperties props) {
        super(new Object[]{syncTimestamp, props});
    }

    public BackupSourceIdentityProperties getProperties() {
        return (BackupSourceIdentityProperties) super.get(PROPS);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
