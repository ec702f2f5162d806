/*
 * Declares the backup-layer operations the v3 engine depends on: backup readiness checks, backup
 * and service configuration lookup, traffic-shaping listener registration, throttler creation and
 * a backup license check.
 */
package com.renrilin.engine.v3;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.net.ITrafficShapingListener;
import com.renrilin.utils.ThrottlerManager;

import java.util.Collection;
import java.util.Optional;

public interface IBackupLayerAdapter {

    boolean isBackupReady(long guid, long timeout);

    Optional<BackupSetConfig> getBackupSetConfigById(long id);

    Collection<BackupSetConfig> getBackupSetConfigs();

    BackupConfig getBackupConfig();

    ServiceConfig getServiceConfig();

    boolean addTrafficShapingListener(ITrafficShapingListener listener);

    boolean removeTrafficShapingListener(ITrafficShapingListener listener);

    ThrottlerManager.ThrottlerInstance createThrottlerInstance();

    boolean isBackupLicenseValid();

}
