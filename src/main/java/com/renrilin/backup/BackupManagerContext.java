/*
 * Immutable holder: the constructor takes every dependency and the getters return them. Eight
 * dependencies are stored as plain references. The shadow-copy provider and the throttler service
 * sit behind suppliers whose get() runs inside their getters. The source-code exclusion supplier
 * is handed out as it is, so the caller chooses when to call get().
 */
package com.renrilin.backup;

import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.exclusions.SourceCodeExclusionService;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.input.IShadowFileProvider;
import com.renrilin.backup.manifest.target.ArchiveMaintenanceManager;
import com.renrilin.crypto.jce.ICryptoFallback;
import com.renrilin.messaging.peer.PeerLayer;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.throttle.IThrottlerService;

import java.util.function.Supplier;

/**
 * What a backup manager is built from: the peer layer, this computer's identity, the backup configuration, the
 * volume watcher, the factory of backup clients, the archive maintenance manager, the shadow-copy provider and the
 * throttler service (both read each time they are asked for), the crypto fallback and the source-code exclusion
 * service.
 */
public class BackupManagerContext {

    private final PeerLayer peerLayer;
    private final IBackupIdentity self;
    private final BackupConfig backupConfig;
    private final VolumeWatcher volumeWatcher;
    private final IBackupClientFactory backupClientFactory;
    private final ArchiveMaintenanceManager maintenanceManager;
    /**
     * A supplier rather than an instance, so the provider is resolved only when getVss is called.
     */
    private final Supplier<IShadowFileProvider> vss;
    /**
     * Resolved on each getThrottlerService call and never at construction.
     */
    private final Supplier<IThrottlerService> throttlerService;
    private final ICryptoFallback cryptoFallback;
    /**
     * Kept as a supplier and returned as one; nothing in this class calls its get().
     */
    private final Supplier<SourceCodeExclusionService> sourceCodeExclusionServiceSupplier;

    public BackupManagerContext(PeerLayer peerLayer, IBackupIdentity self, BackupConfig backupConfig,
            VolumeWatcher volumeWatcher, IBackupClientFactory backupClientFactory,
            ArchiveMaintenanceManager maintenanceManager, Supplier<IShadowFileProvider> vss,
            Supplier<IThrottlerService> throttlerService, ICryptoFallback cryptoFallback,
            Supplier<SourceCodeExclusionService> sourceCodeExclusionServiceSupplier) {
        // There are no null checks: whatever is passed in is stored and returned.
        this.peerLayer = peerLayer;
        this.self = self;
        this.backupConfig = backupConfig;
        this.volumeWatcher = volumeWatcher;
        this.backupClientFactory = backupClientFactory;
        this.maintenanceManager = maintenanceManager;
        this.vss = vss;
        this.throttlerService = throttlerService;
        this.cryptoFallback = cryptoFallback;
        this.sourceCodeExclusionServiceSupplier = sourceCodeExclusionServiceSupplier;
    }

    public PeerLayer getPeerLayer() {
        return peerLayer;
    }

    public IBackupIdentity getSelf() {
        return self;
    }

    public BackupConfig getBackupConfig() {
        return backupConfig;
    }

    public VolumeWatcher getVolumeWatcher() {
        return volumeWatcher;
    }

    public IBackupClientFactory getBackupClientFactory() {
        return backupClientFactory;
    }

    public ArchiveMaintenanceManager getMaintenanceManager() {
        return maintenanceManager;
    }

    public IShadowFileProvider getVss() {
        // The result can differ between calls whenever the supplier's result does.
        return vss.get();
    }

    public IThrottlerService getThrottlerService() {
        return throttlerService.get();
    }

    public ICryptoFallback getCryptoFallback() {
        return cryptoFallback;
    }

    public Supplier<SourceCodeExclusionService> getSourceCodeExclusionServiceSupplier() {
        // Returns the supplier itself, unlike getVss and getThrottlerService, which return a
        // supplied value.
        return sourceCodeExclusionServiceSupplier;
    }
}
