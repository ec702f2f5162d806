/*
 * Holds the settings of one backup set as config items tagged with ConfigId or ConfigCollectionId,
 * plus a Long id kept outside those items. Every item starts from a built-in default, and the
 * package constructor fills in only the id and name. getCopy duplicates the whole set through
 * Serializer, and equals compares the id and then every item in turn. toString and toXmlString
 * render the set for debugging. PriorityComparator orders sets by priority value, highest first,
 * and Events supplies a distinct event class for each of four kinds of modified item.
 */
package com.renrilin.backup.config;

import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.ConfigXmlTransformer;
import com.renrilin.config.annotation.ConfigCollectionId;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Serializer;
import com.renrilin.keys.BackupSetId;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.XmlTool;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.ByteArrayOutputStream;
import java.util.Comparator;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class BackupSetConfig extends AConfigMapComponent<Long> {
    private static final long serialVersionUID = 9975059073885788L;
    private static final Logger log = Logger.getLogger(BackupSetConfig.class.getName());

    // Default backup set id
    public static final long DEFAULT_ID = 1;

    /**
     * Starting value of the priority item for a set built by either constructor.
     */
    public static final int DEFAULT_PRIORITY = 1;

    /**
     * Kept apart from the config items, so it changes only through setId or the package
     * constructor; after the public constructor it stays null until setId is called.
     */
    private Long id;

    @ConfigId("name")
    public ConfigItem<String> name = new ConfigItem<String>();

    @ConfigId("priority")
    public ConfigItem<Integer> priority = new ConfigItem<Integer>(DEFAULT_PRIORITY);

    @ConfigId("backupPaths")
    public BackupPathsConfig backupPaths = new BackupPathsConfig();

    @ConfigCollectionId(id = "destinations", childId = "destination")
    public DestinationsConfigMap destinations = new DestinationsConfigMap();

    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem(true, "01:00", "06:00", Weekday.ALL);

    @ConfigId("backupOpenFiles")
    public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(true);

    /**
     * Holds the enum constant's name as a string, here the name of Compression.ON.
     */
    @ConfigId("compression")
    public CompressionConfigItem<String> compression = new CompressionConfigItem<String>(Compression.ON);

    /**
     * Default is 1024 * 1024 * 1024 = 1,073,741,824, the same as the WAN limit below.
     */
    @ConfigId("dataDeDupAutoMaxFileSize")
    public ConfigItem<Long> dataDeDupAutoMaxFileSize = new ConfigItem<Long>(1024L * 1024L * 1024L);

    @ConfigId("dataDeDupAutoMaxFileSizeForWan")
    public ConfigItem<Long> dataDeDupAutoMaxFileSizeForWan = new ConfigItem<Long>(1024L * 1024L * 1024L);

    @ConfigId("dataDeDuplication")
    public DataDeDuplicationConfigItem<String> dataDeDuplication =
            new DataDeDuplicationConfigItem<String>(DataDeDuplication.AUTOMATIC);

    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(true);

    @ConfigId("scanInterval")
    public ConfigItem<Long> scanInterval = new ConfigItem<Long>(1000L * 60 * 60 * 24);        // 24 hrs

    @ConfigId("scanTime")
    public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");                     // 3 am

    @ConfigId("watchFiles")
    public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(true);

    @ConfigId("retentionPolicy")
    public RetentionPolicyConfig retentionPolicy = new RetentionPolicyConfig();

    //
    // CONSTRUCTORS
    //

    public BackupSetConfig() {
    }

    /**
     * BackupSetsConfigMap creates sets through this constructor; only id and name are filled, and
     * every other item, priority included, keeps its field default.
     */
    BackupSetConfig(Long id, String name) {
        this.id = id;
        this.name.setValue(name);
    }

    //
    // CLASS METHODS
    //

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return id;
    }

    /**
     * @return the id as a backup set key, empty when the set has no id yet
     */
    public Optional<BackupSetId> getBackupSetId() {
        return BackupSetId.ofNullable(id);
    }

    public String getName() {
        return name.getValue();
    }

    public boolean isDefault() {
        // Unboxes id to compare it with DEFAULT_ID, so the set must already have an id; with a
        // null id this throws NullPointerException instead of returning false.
        return id == DEFAULT_ID;
    }

    public boolean isReadyForBackup() {
        // True only with at least one destination and at least one entry in backupPaths.pathSet;
        // if either is empty, the set is not ready.
        return !destinations.isEmpty() && !backupPaths.pathSet.isEmpty();
    }

    public boolean isDestination(Long guid) {
        // Destinations are keyed by guid, so this is a key lookup, not a scan of the entries.
        return destinations.containsKey(guid);
    }

    public BackupSetConfig getCopy() {
        try {
            // Serializer.copy returns Object, hence the cast.
            BackupSetConfig copy = (BackupSetConfig) Serializer.copy(this);
            return copy;
        } catch (Exception e) {
            // Any failure is rethrown unchecked as DebugRuntimeException, so callers need no
            // checked-exception handling.
            throw new DebugRuntimeException("Exception copying backup set! " + e, e);
        }
    }

    //
    // EVENTS
    //

    public interface Events {

        /**
         * Like the three classes below, this adds no members and exists only as a distinct event
         * type for one kind of modified item.
         */
        public static class ScanTimeModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class BackupRunWindowModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class WatchFilesModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class DestinationsModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    public static final class PriorityComparator implements Comparator<BackupSetConfig> {
        @Override
        public int compare(BackupSetConfig o1, BackupSetConfig o2) {
            int val1 = o1.priority.getValue();
            int val2 = o2.priority.getValue();
            // Higher values come first: priorities 5 and 2 give -1, so the set with 5 sorts ahead,
            // and equal values give 0.
            return (val1 > val2 ? -1 : (val1 == val2 ? 0 : 1));
        }
    }

    //
    // DEBUG
    //

    public String toXmlString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Builds the XML in memory with a fresh ConfigProperties, then decodes it as UTF-8 and
            // prefixes the class name and id.
            XmlTool.toXml(out, this, new ConfigXmlTransformer(new ConfigProperties()), true);
            return BackupSetConfig.class.getSimpleName() + " id=" + getId() + "\n" + out.toString("UTF-8");
        } catch (Exception e) {
            // Conversion failures are logged as warnings and a fixed message is returned, so this
            // debug helper does not throw for them.
            log.log(Level.WARNING, "Unable to convert to Xml, " + toString() + ". " + e.getMessage(), e);
            return "Unable to convert to Xml.";
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two sets are equal only when the id and all fifteen items match; an item added to the
        // class is left out of equality until it gets its own check here.
        if (obj instanceof BackupSetConfig) {
            BackupSetConfig them = (BackupSetConfig) obj;
            // id
            if (!LangUtils.equals(getId(), them.getId())) {
                return false;
            }
            // name
            if (!name.equals(them.name)) {
                return false;
            }
            // priority
            if (!priority.equals(them.priority)) {
                return false;
            }
            // backup paths
            if (!backupPaths.equals(them.backupPaths)) {
                return false;
            }
            // destinations
            if (!destinations.equals(them.destinations)) {
                return false;
            }
            // backup run window
            if (!backupRunWindow.equals(them.backupRunWindow)) {
                return false;
            }
            // back open files
            if (!backupOpenFiles.equals(them.backupOpenFiles)) {
                return false;
            }
            // compression enabled
            if (!compression.equals(them.compression)) {
                return false;
            }
            // auto de-dupe max file size
            if (!dataDeDupAutoMaxFileSize.equals(them.dataDeDupAutoMaxFileSize)) {
                return false;
            }
            // auto max file size for wan
            if (!dataDeDupAutoMaxFileSizeForWan.equals(them.dataDeDupAutoMaxFileSizeForWan)) {
                return false;
            }
            // de-dupe
            if (!dataDeDuplication.equals(them.dataDeDuplication)) {
                return false;
            }
            // encryption
            if (!encryptionEnabled.equals(them.encryptionEnabled)) {
                return false;
            }
            // scan interval
            if (!scanInterval.equals(them.scanInterval)) {
                return false;
            }
            // scan time
            if (!scanTime.equals(them.scanTime)) {
                return false;
            }
            // watch files
            if (!watchFiles.equals(them.watchFiles)) {
                return false;
            }
            // retention policy
            if (!retentionPolicy.equals(them.retentionPolicy)) {
                return false;
            }

            return true;
        }

        // Any other object, null included, is passed to the superclass equals.
        return super.equals(obj);
    }

    @Override
    public String toString() {
        // Appends every item after the superclass text and closes with " ]"; an item added to the
        // class appears here only once it is appended.
        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", name=").append(name);
        buffer.append(", pty=").append(priority);
        buffer.append(", backupOpenFiles=").append(backupOpenFiles);
        buffer.append(", backupPaths=").append(backupPaths);
        buffer.append(", backupRunWindow=").append(backupRunWindow);
        buffer.append(", compression=").append(compression);
        buffer.append(", dataDeDupAutoMaxFileSize=").append(dataDeDupAutoMaxFileSize);
        buffer.append(", dataDeDupAutoMaxFileSizeForWan=").append(dataDeDupAutoMaxFileSizeForWan);
        buffer.append(", dataDeDuplication=").append(dataDeDuplication);
        buffer.append(", destinations=").append(destinations);
        buffer.append(", encryptionEnabled=").append(encryptionEnabled);
        buffer.append(", retentionPolicy=").append(retentionPolicy);
        buffer.append(", scanInterval=").append(scanInterval);
        buffer.append(", scanTime=").append(scanTime);
        buffer.append(", watchFiles=").append(watchFiles);
        buffer.append(" ]");
        return buffer.toString();
    }

}
