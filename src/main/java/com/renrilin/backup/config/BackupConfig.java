package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.manifest.source.BlockLookupCache;
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.PatternListConfigItem;
import com.renrilin.event.IListener;
import com.renrilin.utils.PatternListXmlTransformer;
import com.renrilin.xml.annotation.XmlTransformer;

/**
 * The backup engine's settings: the backup sets, where the local cache and the archives this computer stores are
 * kept, archive maintenance, the block caches of the manifests, the work queues, throttling, and the system
 * exclusions every backup set gets; and the settings of the single backup set of earlier versions, which the service
 * moves into the backup sets when it migrates the configuration.
 */
public class BackupConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    public interface Events {

        class BackupSetsModifiedEvent extends AConfigItemModifiedEvent {
        }

        class SystemExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }

        class HostSystemExcludesModifiedEvent extends AConfigItemModifiedEvent {
        }

        class IdleThrottleRateModifiedEvent extends AConfigItemModifiedEvent {
        }

        class ActiveThrottleRateModifiedEvent extends AConfigItemModifiedEvent {
        }

        class ManifestPathModifiedEvent extends AConfigItemModifiedEvent {
        }

        /** Any of the retention settings changed (see listenForRetentionPolicyChanges). */
        class RetentionPolicyModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    @ConfigCollectionId(id = "backupSets", childId = "backupSet")
    public BackupSetsConfigMap backupSets = new BackupSetsConfigMap();

    /* Exclusions for every backup set */

    @ConfigId("excludeSystem")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem systemExcludes = new PatternListConfigItem();

    @ConfigId("excludeHostSystem")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem hostSystemExcludes = new PatternListConfigItem();

    /* Locations */

    @ConfigId("cachePath")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> cachePath = new ConfigItem<String>("cache");

    @ConfigId("manifestPath")
    @ConfigIgnoreDefaults
    public ConfigItem<String> manifestPath = new ConfigItem<String>("manifest");

    @ConfigId("softDeleteOfFiles")
    public ConfigItem<Boolean> softDeleteOfFiles = new ConfigItem<Boolean>(false);

    @ConfigId("blockArchiveDataFileSize")
    public ConfigItem<Long> blockArchiveDataFileSize = new ConfigItem<Long>(4242538496L);

    /* Checks */

    @ConfigId("checksumIncomingBackupData")
    public ConfigItem<Boolean> checksumIncomingBackupData = new ConfigItem<Boolean>(false);

    @ConfigId("checksumIncomingRestoreData")
    public ConfigItem<Boolean> checksumIncomingRestoreData = new ConfigItem<Boolean>(false);

    /* Archive maintenance */

    /** 7 days. */
    @ConfigId("maintenanceInterval")
    public ConfigItem<Long> maintenanceInterval = new ConfigItem<Long>(7L * 24 * 60 * 60 * 1000);

    @ConfigId("confirmBlocksEnabled")
    public ConfigItem<Boolean> verifyBlocksEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("verifyBlocksEnabled")
    public ConfigItem<Boolean> checksumBlocksEnabled = new ConfigItem<Boolean>(true);

    /** 30 days. */
    @ConfigId("verifyBlocksInterval")
    public ConfigItem<Long> verifyBlocksInterval = new ConfigItem<Long>(30L * 24 * 60 * 60 * 1000);

    @ConfigId("verifyRestoreEnabled")
    public ConfigItem<Boolean> verifyRestoreEnabled = new ConfigItem<Boolean>(false);

    @ConfigId("reduceEnabled")
    public ConfigItem<Boolean> reduceEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("scrapPercentAllowed")
    public ConfigItem<Integer> scrapPercentAllowed = new ConfigItem<Integer>(10);

    /* Manifest block caches */

    @ConfigId("weakBlockCacheLoadFactor")
    public ConfigItem<Float> weakBlockCacheLoadFactor = new ConfigItem<Float>(BlockLookupCache.Defaults.weakLoadFactor);

    @ConfigId("strongBlockCacheLoadFactor")
    public ConfigItem<Float> strongBlockCacheLoadFactor = new ConfigItem<Float>(BlockLookupCache.Defaults.strongLoadFactor);

    @ConfigId("strongBlockCacheMaxSize")
    public ConfigItem<Integer> strongBlockCacheMaxSize = new ConfigItem<Integer>(BlockLookupCache.Defaults.strongMaxSize);

    @ConfigId("verifyBlocksLoadFactor")
    public ConfigItem<Float> verifyBlocksLoadFactor = new ConfigItem<Float>(0.8F);

    /* Work queues */

    @ConfigId("numBackupWorkers")
    public ConfigItem<Integer> numBackupWorkers = new ConfigItem<Integer>(4);

    @ConfigId("numReplaceWorkers")
    public ConfigItem<Integer> numReplaceWorkers = new ConfigItem<Integer>(1);

    @ConfigId("numMaintenanceWorkers")
    public ConfigItem<Integer> numMaintenanceWorkers = new ConfigItem<Integer>(1);

    /* Throttling: percent of the time backup may work */

    @ConfigId("idleThrottleRate")
    public ConfigItem<Integer> idleThrottleRate = new ConfigItem<Integer>(80);

    @ConfigId("activeThrottleRate")
    public ConfigItem<Integer> activeThrottleRate = new ConfigItem<Integer>(20);

    /* Backup rules */

    @ConfigId("noCompressionPatterns")
    @XmlTransformer(PatternListXmlTransformer.class)
    public PatternListConfigItem noCompressionPatterns = new PatternListConfigItem();

    /** The rules file of earlier versions. */
    @ConfigId("handlerFile")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> handlerFile = new ConfigItem<String>("conf/default.handlers");

    /* The single backup set of earlier versions, read to be migrated into the backup sets */

    @ConfigId("backupPaths")
    public BackupPathsConfig backupPaths = new BackupPathsConfig();

    @ConfigId("backupOpenFiles")
    public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(true);

    @ConfigId("compression")
    public CompressionConfigItem<String> compression = new CompressionConfigItem<String>(Compression.ON);

    @ConfigId("dataDeDupAutoMaxFileSize")
    public ConfigItem<Long> dataDeDupAutoMaxFileSize = new ConfigItem<Long>(1024L * 1024L * 1024L);

    @ConfigId("dataDeDupAutoMaxFileSizeForWan")
    public ConfigItem<Long> dataDeDupAutoMaxFileSizeForWan = new ConfigItem<Long>(1024L * 1024L * 1024L);

    @ConfigId("dataDeDuplication")
    public DataDeDuplicationConfigItem<String> dataDeDuplication =
            new DataDeDuplicationConfigItem<String>(DataDeDuplication.AUTOMATIC);

    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(true);

    /** 24 hours. */
    @ConfigId("scanInterval")
    public ConfigItem<Long> scanInterval = new ConfigItem<Long>(24L * 60 * 60 * 1000);

    @ConfigId("scanTime")
    public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

    @ConfigId("watchFiles")
    public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(true);

    /** Became the backup frequency of the retention policy; 15 minutes. */
    @ConfigId("watcherNoActivityInterval")
    public ConfigItem<Long> watcherNoActivityInterval = new ConfigItem<Long>(15L * 60 * 1000);

    /** The number of versions the older retention policy keeps. */
    @ConfigId("maxVersions")
    public ConfigItem<Integer> maxVersions = new ConfigItem<Integer>(5);

    @ConfigId("keepDeleted")
    public ConfigItem<Boolean> keepDeleted =
            new ConfigItem<Boolean>(LimitVersionOverTimeRetentionPolicy.Default.KEEP_DELETED);

    @ConfigId("keepDeletedMinutes")
    public ConfigItem<Integer> keepDeletedMinutes =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.KEEP_DELETED_MINUTES);

    @ConfigId("versionLastWeekInterval")
    public ConfigItem<Integer> versionLastWeekInterval =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.LAST_WEEK);

    @ConfigId("versionLastNinetyDaysInterval")
    public ConfigItem<Integer> versionLastNinetyDaysInterval =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.LAST_NINETY_DAYS);

    @ConfigId("versionLastYearInterval")
    public ConfigItem<Integer> versionLastYearInterval =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.LAST_YEAR);

    @ConfigId("versionPrevYearsInterval")
    public ConfigItem<Integer> versionPrevYearsInterval =
            new ConfigItem<Integer>(LimitVersionOverTimeRetentionPolicy.Default.PREV_YEAR);

    @ConfigId("retentionPolicyLastModified")
    public ConfigItem<Long> retentionPolicyLastModified = new ConfigItem<Long>(1L);

    /**
     * A change to any of the retention settings sends the listener a RetentionPolicyModifiedEvent.
     */
    public void listenForRetentionPolicyChanges(final IListener listener) {
        maxVersions.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeleted.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        keepDeletedMinutes.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
    }

    public void stopListeningForRetentionPolicyChanges(final IListener listener) {
        maxVersions.removeListener(listener);
        keepDeleted.removeListener(listener);
        keepDeletedMinutes.removeListener(listener);
    }

    public BackupSetsConfigMap getBackupSetsConfigMap() {
        return backupSets;
    }

    @Override
    public String toString() {
        return "BackupConfig[backupSets=" + backupSets + ", cachePath=" + cachePath + ", manifestPath="
                + manifestPath + ", idleThrottleRate=" + idleThrottleRate + ", activeThrottleRate="
                + activeThrottleRate + "]";
    }
}
