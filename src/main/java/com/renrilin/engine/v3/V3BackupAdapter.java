/*
 * Gives the v3 engine a narrow view of the backup layer by delegating each call to the injected
 * BackupManager. Through it the engine checks client readiness, reads backup and backup-set
 * configuration, creates throttlers, checks the license and registers traffic-shaping listeners. A
 * static helper maps a v1 archive-root file id onto a plan's v3 root.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.IBackupClient;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.net.ITrafficShapingListener;
import com.renrilin.service.AuthScope;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.ThrottlerManager;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Optional;

@AuthScope
public class V3BackupAdapter implements IBackupLayerAdapter {

    private final BackupManager backupMgr;

    @Inject
    V3BackupAdapter(final BackupManager backupMgr) {
        this.backupMgr = backupMgr;
    }

    @Override
    public boolean isBackupReady(final long sourceGuid,
                              final long targetGuid) {
        // When the manager has no client for this source and target pair, the pair counts as not
        // ready instead of failing.
        final IBackupClient client = backupMgr.getBackupClient(sourceGuid, targetGuid);
        return client != null && client.isBackupReady();
    }

    @Override
    public Optional<BackupSetConfig> getBackupSetConfigById(final long id) {
        return this.backupMgr.getConfig().backupSets.getBackupSetById(id);
    }

    @Override
    public Collection<BackupSetConfig> getBackupSetConfigs() {
        return this.backupMgr.getConfig().backupSets.values();
    }

    @Override
    public BackupConfig getBackupConfig() {
        return this.backupMgr.getConfig();
    }

    @Override
    public ServiceConfig getServiceConfig() {
        // Relies on the injected BackupManager being a BackupController; any other implementation
        // makes this cast throw ClassCastException.
        return ((BackupController)backupMgr).getApp().getConfig();
    }

    @Override
    public ThrottlerManager.ThrottlerInstance createThrottlerInstance() {
        // Each call takes a fresh throttler from the manager's supplier. The method reference
        // adapts it to ThrottlerManager.ThrottlerInstance, so every returned instance wraps its
        // own throttler.
        final IThrottlerInstance throttler = this.backupMgr.getThrottlerInstanceSupplier().get();
        return throttler::throttle;
    }

    @Override
    public boolean isBackupLicenseValid() {
        final ILicense license = backupMgr.getLicense();
        // A missing license is treated as invalid rather than as an error.
        if (license == null) {
            return false;
        }
        // Both the BACKUP and HOSTED permissions are required; either one alone yields false.
        return license.isAuthorized(C42PermissionBackup.Backup.BACKUP) && license.isAuthorized(C42PermissionBackup.Backup.HOSTED);
    }

    @Override
    public boolean addTrafficShapingListener(final ITrafficShapingListener listener) {
        return this.backupMgr.addTrafficShapingListener(listener);
    }

    @Override
    public boolean removeTrafficShapingListener(final ITrafficShapingListener listener) {
        return this.backupMgr.removeTrafficShapingListener(listener);
    }

    // Maps a v1 archive root to the plan's v3 root; any other FileId is returned unchanged.
    public static FileId getV3FileId(final FileId v1,
                              final PlanUid planUid) {
        // v1 is dereferenced here, so it must not be null.
        if (v1.isArchiveRoot()) {
            return FileId.getFileIdRoot(planUid);
        } else {
            return v1;
        }
    }
}
