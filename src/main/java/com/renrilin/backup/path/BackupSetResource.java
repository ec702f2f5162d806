/*
 * Gives backup set code one handle onto the backup sets manager and the helpers it may hold. The
 * check method is the gate called while scanning or watching: it reads a scan-ok code, cached per
 * backup set for a set time, and throws to stop work when the set is not ok or the scanner or
 * watcher is not running. Otherwise it throttles. The other methods pass rescans, events,
 * frequency changes and wakeups to the manager or to its backupManager, scheduledFileQueueMgr and
 * scanWorker. Each of these is tested for null and, when absent, the call is skipped or answers
 * null.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.io.ControlException;
import com.renrilin.io.filewatcher.IBackupPathsListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.RootPaths;
import com.renrilin.os.metadata.IMetadataHandler;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

final class BackupSetResource implements IBackupSetResource
{
    @SuppressWarnings( "UnusedDeclaration" )
    @PropertyContainer
    static class Config
    {
        /**
         * Read only once, when an instance's cache is built, so a new value reaches only instances
         * created after the change.
         */
        @Property( name = "cpg.scanOkCode.cache.expiration", defaultValue = "10", requiresRestart = true )
        @PropertyDescription( "Determines how long we will cache the scan ok code for a backup set." )
        static final TimeProperty CACHE_EXPIRATION_IN_SECONDS = TimeProperty.create( TimeUnit.SECONDS );
    }

    private static final Logger log = LoggerFactory.getLogger( BackupSetResource.class );

    private final BackupSetsManager backupSetsManager;
    final Supplier<IThrottlerInstance> throttlerInstanceSupplier;
    /**
     * Filled from the supplier on the first check and reused by later checks.
     */
    private volatile IThrottlerInstance throttlerInstance = null;
    private final RootPaths roots;
    private final IMetadataHandler metadataHandler;
    /**
     * Stays null until setBackupPathsListener is called after construction.
     */
    private IBackupPathsListener pathsListener;
    /**
     * A scan-ok code loaded for a set is reused until the expiration passes after its load. So a
     * schedule or enable change may stop a running scan only on the first check after the cached
     * entry expires.
     */
    private final LoadingCache<BackupSet, BackupSetsManager.ScanOkCode> lastOkCheckResults =
        CacheBuilder.newBuilder().expireAfterWrite( Config.CACHE_EXPIRATION_IN_SECONDS.getDuration() ).
        build( new CacheLoader<BackupSet, BackupSetsManager.ScanOkCode>()
        {
            @NotNull
            public BackupSetsManager.ScanOkCode load( @NotNull final BackupSet backupSet )
            {
                return backupSetsManager.getScanOkCode( backupSet );
            }
        } );

    BackupSetResource(
        final BackupSetsManager backupSetsManager, final Supplier<IThrottlerInstance> throttlerInstanceSupplier,
        final RootPaths roots, final IMetadataHandler metadataHandler )
    {
        this.backupSetsManager = backupSetsManager;
        this.throttlerInstanceSupplier = throttlerInstanceSupplier;
        this.roots = roots;
        this.metadataHandler = metadataHandler;
    }

    void setBackupPathsListener( final IBackupPathsListener pathsListener )
    {
        this.pathsListener = pathsListener;
    }

    public IBackupPathsListener getBackupPathsListener()
    {
        return pathsListener;
    }

    /**
     * Order matters: the set's ok code is checked first, then whether the scanner (scan true) or
     * watcher (scan false) still runs, and throttling runs only if nothing stopped the work.
     */
    public void check( final BackupSet backupSet, final boolean scan )
        throws ControlException
    {
        final BackupSetsManager.ScanOkCode okCode;
        // A null backup set skips the cache, since a Guava cache does not accept null keys, and
        // asks the manager directly each time.
        if ( backupSet != null )
            okCode = lastOkCheckResults.getUnchecked( backupSet );
        else
            okCode = backupSetsManager.getScanOkCode( null );

        if ( okCode != BackupSetsManager.ScanOkCode.Ok )
        {
            // Out of schedule gets its own exception type so callers can tell it from a disabled
            // backup. Every other non-Ok code ends in ScanStopped.
            if ( okCode == BackupSetsManager.ScanOkCode.OutOfSchedule )
            {
                log.info( "Backup set is out of schedule! Stopping... " + backupSet );
                throw new BackupSetsManager.BackupSetScanStopped();
            }
            log.info( "Backup is no longer enabled! Stopping... okCode={}; {}", okCode, backupSet );
            throw new BackupSetsManager.ScanStopped();
        }

        if ( scan )
        {
            // A set whose scan stats no longer say it is scanning stops here even when the ok code
            // is Ok.
            if ( backupSet != null && !backupSet.getScanStatsV1().isScanning() )
                throw new BackupSetsManager.ScanStopped();

            // With no scan worker this test is skipped. With one, the scan stops if either the
            // manager's scanner or the worker itself is not running.
            if ( backupSetsManager.scanWorker != null &&
                 ( !backupSetsManager.isScannerRunning() || !backupSetsManager.scanWorker.isRunning() ) )
            {
                throw new BackupSetsManager.ScanStopped();
            }
        }
        else
        {
            if ( !backupSetsManager.isWatcherRunning() )
                throw new BackupSetsManager.ScanStopped();
        }

        // The first call may block for as long as the supplier takes to produce the throttler.
        if ( throttlerInstance == null )
            throttlerInstance = throttlerInstanceSupplier.get();

        throttlerInstance.throttle();
    }

    public String getCachePath()
    {
        return backupSetsManager.getConfig().cachePath.getValue();
    }

    public BackupCiphers getBackupCiphers()
    {
        // Answers null, rather than throwing, when the manager has no backupManager.
        if ( backupSetsManager.backupManager != null )
            return backupSetsManager.backupManager.getBackupCiphers();

        return null;
    }

    public IMetadataHandler getMetadataHandler()
    {
        return metadataHandler;
    }

    public RootPaths getRootPaths()
    {
        return roots;
    }

    public void rescanDueToChange( final BackupSet backupSet )
    {
        // The set's id is wrapped in a one-element array. A null backupSet fails here on getId.
        backupSetsManager.rescan( false, true, new Long[] { backupSet.getId() } );
    }

    public void rescanDueToError( final BackupSet backupSet )
    {
        backupSetsManager.errorRescan( backupSet.getId() );
    }

    public void sendEvent( final IBackupEvent event )
    {
        if ( backupSetsManager.backupManager != null )
            backupSetsManager.backupManager.sendEvent( event );
    }

    public void updateBackupFrequency( final BackupSet backupSet, final long backupFrequency )
    {
        if ( backupSetsManager.scheduledFileQueueMgr != null )
            backupSetsManager.scheduledFileQueueMgr.setScheduledDelay( backupSet, backupFrequency );
    }

    /**
     * Watch paths are refreshed before the scanner is woken, so a woken scanner sees the new
     * paths.
     */
    public void updateWatchPaths( final boolean wakeupBackupScanner )
    {
        if ( backupSetsManager.scheduledFileQueueMgr != null )
            backupSetsManager.scheduledFileQueueMgr.updateWatchPaths();

        if ( wakeupBackupScanner )
            wakeupBackupScanner();
    }

    public void wakeupBackupScanner()
    {
        if ( backupSetsManager.scanWorker != null )
        {
            backupSetsManager.scanWorker.wakeup();
        }
    }

    public void wakeupBackupSelector( final WakeupCode wakeupCode )
    {
        if ( backupSetsManager.backupManager != null )
            backupSetsManager.backupManager.wakeupSelector( wakeupCode );
    }

    public BackupClientV1 getBackupClient( final long targetGuid )
    {
        if ( backupSetsManager.backupManager != null )
            return backupSetsManager.backupManager.getBackupClientV1( targetGuid );
        else
            return null;
    }

    public void updateBackupSets()
    {
        backupSetsManager.updateBackupSets();
    }

    /**
     * Asks the supplier on every call and does not use or fill the instance that check caches.
     */
    public IThrottlerInstance getThrottlerInstance()
    {
        return throttlerInstanceSupplier.get();
    }
}
