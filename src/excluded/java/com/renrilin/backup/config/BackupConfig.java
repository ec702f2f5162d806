package com.renrilin.backup.config;

import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.PatternListConfigItem;

/**
 * The backup engine's settings: the backup sets, where the local cache and the archives this computer stores are
 * kept, archive maintenance, the block caches of the manifests, the work queues, throttling, and the system
 * exclusions every backup set gets.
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
    }

    @ConfigCollectionId(id = "backupSets", childId = "backupSet")
    public BackupSetsConfigMap backupSets = new BackupSetsConfigMap();

    /* Exclusions for every backup set */

    @ConfigId("excludeSystem")
    public PatternListConfigItem systemExcludes = new PatternListConfigItem();

    @ConfigId("excludeHostSystem")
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
    public ConfigItem<Float> weakBlockCacheLoadFactor = new ConfigItem<Float>(0.8F);

    @ConfigId("strongBlockCacheLoadFactor")
    public ConfigItem<Float> strongBlockCacheLoadFactor = new ConfigItem<Float>(0.8F);

    @ConfigId("strongBlockCacheMaxSize")
    public ConfigItem<Integer> strongBlockCacheMaxSize = new ConfigItem<Integer>(30000);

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
