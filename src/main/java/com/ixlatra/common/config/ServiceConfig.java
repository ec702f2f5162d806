/*
 * Holds the service's persisted settings as annotated config items and prepares them for use at
 * startup. load first calls the inherited load, then resolves cache and manifest folders, moves
 * log files on Mac and Windows, tags every backup set with the current OS, excludes the
 * application folder from backups, fills missing path timestamps and saves. applyConfig merges XML
 * pushed from outside into the same items, names unnamed backup sets and keeps the earlier
 * authority if the new one has no address. The version field gates the one-time migration that
 * copies the old single-set backup items into backup set 1; that migration does not save, so the
 * caller must.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.CPVersion;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigMap;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.os.win.process.WindowsPriorityClass;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Only the fields carrying ConfigId take part in persistence; load, save and fromXml come from the
 * inherited AppConfig and operate on those fields.
 */
public final class ServiceConfig extends AppConfig {

    // SETUP ----------------------------------------------------------------

    private static final long serialVersionUID = 268806888902039370L;
    private static final Logger log = Logger.getLogger(ServiceConfig.class.getName());

    /**
     * osSpecificFileName looks for these base names inside the stored handler pattern, so they
     * must match the file names used in the default patterns below.
     */
    public static final String SERVICE_LOG_NAME = "service.log";
    public static final String HISTORY_LOG_NAME = "history.log";

    public static final String DEFAULT_LOG = "service.log.0";

    // STATIC ---------------------------------------------------------------

    public static final String CONFIG_ID = "service";

    // VERSIONS -------------------------------------------------------------

    public interface Versions {
        public final static long ONE = 1;

        /**
         * multiple backup sets with windows path variables support
         */
        public final static long TW0 = 2;
    }

    /**
     * New instances start at version two, so migrateConfigFromVersionOnetoTwoForBackupSets returns
     * null for them unless setVersion has lowered the value first.
     */
    private static final long VERSION = Versions.TW0;
    private long version = VERSION;

    @Override
    public long getVersion() {
        return version;
    }

    @Override
    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public String getConfigId() {
        return CONFIG_ID;
    }

    // PUBLIC METHODS -------------------------------------------------------

    public ILocation getLocation() {
        // A fresh Location is built from the stored string on each call, so changing the returned
        // object does not change the config.
        return new Location(this.location.getValue());
    }

    /**
     * Increments config date to indicate that client config has changed and
     * needs to be sent to the Server.
     */
    public void incrementConfigDate(final int incrementAmount) {
        // With no stored date nothing is bumped; a stored 1000 with an increment of 1 becomes
        // 1001. After a failed load, load stores 0, so later increments do take effect.
        final Long confDate = this.configDateMs.getValue();
        if (confDate != null) {
            this.configDateMs.setValue(new Long(confDate + incrementAmount));
        }
    }

    @Override
    public boolean load(final String appBaseName) throws Exception {
        // The inherited result is treated as an error flag and returned unchanged at the end.
        final boolean errorLoadingMyConfig = super.load(appBaseName);

        // Per the warning text, a zero date is set so that a config missing its date after a
        // failed load is fetched from the server; an existing date is left alone.
        if (errorLoadingMyConfig && this.configDateMs.getValue() == null) {
            SystemOut.warning(getClass(), "load", "ERROR LOADING MY CONFIG, SETTING CONFIG DATE TO GET CONFIG FROM SERVER!");
            this.configDateMs.setValue(0L);
        }
        // A missing lastKnownVersion marks a new install, and only then are cache and manifest
        // moved, so existing installs keep their folders.
        final boolean newInstall = servicePeer.lastKnownVersion.getValue() == null;
        SystemOut.info(getClass(), "load", "  Loading ServiceConfig, newInstall=" + newInstall + ", version=" + getVersion() + ", configDateMs="
                + this.configDateMs + ", installVersion=" + this.installVersion.getValue());

        final String commonPath = SystemProperties.getOptional("c42.app.commonDataFolder");
        // Besides Mac and Windows, any OS counts when the common data folder property has a value.
        final boolean macOrWin = SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows) || LangUtils.hasValue(commonPath);

        // cache
        String cachePath = serviceBackup.backup.cachePath.getValue();
        // Only the relative default "cache" is relocated; on a new Windows install it becomes
        // CommonFolders.getCacheFolder(appBaseName, "cache").
        if (newInstall && cachePath.equals("cache") && macOrWin) {
            cachePath = CommonFolders.getCacheFolder(appBaseName, cachePath);
            SystemOut.info(getClass(), "load", "  Configuring cache to " + cachePath);
        }
        // Relative paths resolve against the working directory. The absolute path is stored, so on
        // the next load the equals("cache") test fails and nothing is moved again.
        final File cache = new File(cachePath).getAbsoluteFile();
        FileUtility.mkdirs(cache);
        serviceBackup.backup.cachePath.setValue(cache.getAbsolutePath());

        String manifestPath = serviceBackup.backup.manifestPath.getValue();
        // Both "backupArchives" and "manifest" count as defaults; either becomes the common data
        // folder plus "/backupArchives".
        if (newInstall && macOrWin && (manifestPath.equals("backupArchives") || manifestPath.equals("manifest"))) {
            manifestPath = CommonFolders.getCommonData(appBaseName) + "/backupArchives";
            SystemOut.info(getClass(), "load", "  Configuring manifest to " + manifestPath);
        }
        final File manifest = new File(manifestPath).getAbsoluteFile();
        // The stored manifest path always ends with "/", e.g. "/data/backupArchives/".
        final String absPath = manifest.getAbsolutePath() + "/";
        // if the volume is not mounted, bypass create
        if (!SystemProperties.isOs(Os.Macintosh) || !absPath.contains("/Volumes/") || SystemProperties.isDevEnv()) {
            FileUtility.mkdirs(manifest);
        }
        serviceBackup.backup.manifestPath.setValue(absPath);

        // Each call returns at once unless the OS is Mac or Windows.
        osSpecificFileName(this.serviceLog, SERVICE_LOG_NAME, appBaseName);
        osSpecificFileName(this.historyLog, HISTORY_LOG_NAME, appBaseName);
        osSpecificFileName(serviceBackup.backupFilesLog, "backup_files.log", appBaseName);
        osSpecificFileName(serviceBackup.restoreFilesLog, "restore_files.log", appBaseName);

        final ConfigMap<Long, BackupSetConfig> backupSets = serviceBackup.backup.backupSets;
        // set OS type in PathSetConfig
        SystemOut.info(getClass(), "load", "  OS = " + SystemProperties.getOs());
        // Every set is told the running OS, whether or not it was just loaded.
        for (BackupSetConfig bs : backupSets.values()) {
            bs.backupPaths.pathSet.getValue().setOs(SystemProperties.getOs());
        }

        // add the appDir to the system excludes
        if (!SystemProperties.isDevEnv()) {
            final File confPath = new File(getConfPath());
            final File appDir = confPath.getParentFile();
            if (appDir != null) {
                // add appDir to system excludes
                String appPathRegex = FileUtility.getSafePath(appDir) + "/";
                SystemOut.info(getClass(), "load", "  Add APPDIR to systemExcludes, appDir=" + appPathRegex);
                for (BackupSetConfig bs : backupSets.values()) {
                    bs.backupPaths.systemExcludes.addPattern(appPathRegex);
                }
            }
        }

        for (BackupSetConfig bs : backupSets.values()) {
            // A lastModified of 0 or 1 counts as never set and is replaced by the current time.
            if (bs.backupPaths.lastModified.getValue() <= 1) {
                SystemOut.info(getClass(), "load", "  Initializing backup paths last modified to now. lastModified="
                        + bs.backupPaths.lastModified);
                bs.backupPaths.setLastModifiedToNow();
            }
        }
        // The config is saved on every load, so the path and pattern changes above are written
        // back even when nothing was relocated.
        save();

        return errorLoadingMyConfig;
    }

    /**
     * Moves a log handler from the working directory's "log" folder to the OS log folder. For
     * example, "log/service.log" gives nameIndex 4, and the new pattern becomes the absolute
     * osLocation + "/service.log"; files in "log/" whose names begin with "service.log", such as
     * "service.log.0", are then moved there under the same names.
     */
    private static void osSpecificFileName(FileHandlerConfigItem configItem, String logFileName, String appBaseName) {
        if (!SystemProperties.isOs(Os.Macintosh) && !SystemProperties.isOs(Os.Windows)) {
            return;
        }
        // windows/mac specific log file location
        final String defaultLocation = FileUtility.fixSeparators(new File("log").getAbsolutePath());
        final String osLocation = CommonFolders.getLogFolder(appBaseName, defaultLocation);
        final String oldPattern = FileUtility.fixSeparators(configItem.getPattern());
        // this is an old config with default location and we have a new OS specific location
        final boolean oldConfig = oldPattern.startsWith(defaultLocation);
        // this is a new install with a relative log pattern
        final boolean newInstall = oldPattern.startsWith("log/");

        // Once the pattern is rewritten and the OS folder differs from the default, neither test
        // matches on later loads, so each item is moved only once.
        if (!oldConfig && !newInstall) {
            // skip because we already have moved this to the correct location
            SystemOut.info(ServiceConfig.class, "load", "  No change for " + logFileName + ". oldPattern=" + oldPattern + ", defaultLocation="
                    + defaultLocation);
            return;
        }
        SystemOut.info(ServiceConfig.class, "load", "  Configuring " + logFileName + " to location=" + osLocation);

        // Everything from the base name on is kept, and everything before it is taken as the old
        // folder; a pattern without the name is left as it is.
        final int nameIndex = oldPattern.indexOf(logFileName);
        if (nameIndex < 0) {
            SystemOut.info(ServiceConfig.class, "load", "    Invalid config. oldPattern=" + oldPattern);
            return;
        }

        // update configItem with new file name
        final String newPattern = new File(osLocation + "/" + oldPattern.substring(nameIndex)).getAbsolutePath();
        SystemOut.info(ServiceConfig.class, "load", "    Setting new pattern for " + logFileName + ": newPattern=" + newPattern);
        configItem.setPattern(newPattern);

        // move all old log files as well
        final File oldParent = new File(oldPattern.substring(0, nameIndex));
        // listFiles returns null for a missing or unreadable folder, which the next check handles.
        final File[] files = oldParent.listFiles(new FileFilter() {
            @Override
            public boolean accept(File child) {
                return child.getName().startsWith(logFileName);
            }
        });
        if (files != null && files.length > 0) {
            SystemOut.info(ServiceConfig.class, "load", "    Cleaning up old location for oldPattern=" + oldPattern);
            final File newLocation = new File(osLocation);
            for (File file : files) {
                final File newFile = new File(newLocation + "/" + file.getName());
                osSpecificFileNameMove(file, newFile);
            }
        }
    }

    private static void osSpecificFileNameMove(File oldFile, File newFile) {
        // When the OS folder equals the old one, the source and target are the same, so the rename
        // is skipped.
        if (oldFile.equals(newFile)) {
            return;
        }
        boolean success = false;
        // Failures, including thrown errors, are only logged, so one file that cannot be moved
        // does not stop the others or the load.
        try {
            FileUtility.ensurePath(newFile);
            success = oldFile.renameTo(newFile);
            if (success) {
                SystemOut.info(ServiceConfig.class, "load", "      MOVED " + oldFile + " TO " + newFile);
            } else {
                SystemOut.warning(ServiceConfig.class, "load", "      Unable to move " + oldFile + " TO " + newFile);
            }
        } catch (Throwable e) {
            SystemOut.warning(ServiceConfig.class, "load", "      Unable to move " + oldFile + " TO " + newFile, e);
        }
    }

    /**
     * Applies Configuration provided by CPC.
     */
    public void applyConfig(final String xml, final boolean applyingDefaults, final String defaultBackupSetName, final boolean save) {
        try {
            // Convert variables
            final AuthorityLocation authorityLocation = servicePeer.authority.getValue();
            String userHome = this.userHome.getValue();
            // A blank user home is passed on as null rather than as an empty path.
            if (!LangUtils.hasValue(userHome)) {
                log.fine("Invalid user home when converting path set variables! userHome=" + userHome);
                userHome = null;
            }
            // This acts on the sets held before the XML is merged.
            serviceBackup.backup.backupSets.convertVariables(userHome);

            final ConfigProperties props = new ConfigProperties();
            // Both flags go to fromXml and control how it applies the XML.
            props.setApplyingDefaults(applyingDefaults);
            props.setClientOnly(true);
            fromXml(xml, props);

            int nameUsedCount = 0;
            final List<BackupSetConfig> sets = serviceBackup.backup.backupSets.values();
            for (BackupSetConfig set : sets) {
                // Sets coming from the XML get the running OS, and paths that are not valid for it
                // are pruned.
                set.backupPaths.pathSet.getValue().setOsAndPruneInvalidPaths(SystemProperties.getOs());
                final ConfigItem<String> name = set.name;
                if (!name.hasValue()) {
                    // nameUsedCount rises only when a name is filled, so named sets do not use up
                    // numbers.
                    name.setValue(defaultBackupSetName + (nameUsedCount > 0 ? " " + nameUsedCount : ""));
                    nameUsedCount++;
                }
            }

            // ensure valid authorityLocation
            final AuthorityLocation newAuthorityLocation = servicePeer.authority.getValue();
            // A null authority or one with a blank address counts as invalid; the old value is
            // restored only if it had an address, otherwise a warning is logged and the bad value
            // stays.
            if (newAuthorityLocation == null || !LangUtils.hasValue(newAuthorityLocation.getAddress())) {
                if (authorityLocation != null && LangUtils.hasValue(authorityLocation.getAddress())) {
                    log.warning("AuthorityLocation from CPC is INVALID, retaining authorityLocation=" + authorityLocation);
                    servicePeer.authority.setValue(authorityLocation);
                } else {
                    log.warning("AuthorityLocation from CPC is INVALID and so is LOCAL value!"
                            + " authorityLocation=" + authorityLocation
                            + ", newAuthorityLocation=" + newAuthorityLocation);
                }
            }

            if (save) {
                save();
            }

        } catch (final Exception e) {
            // The cause is wrapped so the warning carries this message along with the original
            // exception.
            final DebugException de = new DebugException("Unable to update config from CPC.", e);
            log.log(Level.WARNING, "" + de.getMessage(), de);
        }
    }

    /**
     * Saves the config, optionally incrementing the config date first.
     */
    public void save(final boolean incrementConfigDate) {
        // The date is bumped before saving, so the written file already holds the new value.
        if (incrementConfigDate) {
            incrementConfigDate(1);
        }
        super.save();
        WriteLogger.log("ServiceConfig");
    }

    // INNER CLASSES --------------------------------------------------------

    public interface Events {
        /**
         * Marker event types with no members of their own; everything they carry comes from
         * AConfigItemModifiedEvent.
         */
        public static class LocationModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class UserIdleDelayModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class SystrayOnStartupModifiedEvent extends AConfigItemModifiedEvent {
        }

        public static class JavaMemoryHeapMaxEvent extends AConfigItemModifiedEvent {
        }

    }

    // MEMBERS --------------------------------------------------------------

    @Deprecated
    @ConfigId("configDate")
    public ConfigItem<Date> configDate = new ConfigItem<Date>();
    /**
     * Read and bumped by incrementConfigDate; load sets it to 0 only when it is null after a
     * failed load.
     */
    @ConfigId("configDateMs")
    public ConfigItem<Long> configDateMs = new ConfigItem<Long>();

    /**
     * Defaults to the CPVersion of the running code at the time the config object is built.
     */
    @ConfigId("installVersion")
    @ConfigClientOnly
    public ConfigItem<Long> installVersion = new ConfigItem<Long>(Long.valueOf(CPVersion.getVersion()));

    // These exist local to the client but are not part of the config
    // that the client updates to CPC.
    @ConfigId("logPropertiesFile")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> logPropertiesFile = new ConfigItem<String>("conf/my.log.properties");
    /**
     * The relative "log/" default matches the new-install test in osSpecificFileName, which moves
     * this log on Mac and Windows.
     */
    @ConfigId("serviceLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(value = FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem serviceLog = new FileHandlerConfigItem("log/" + SERVICE_LOG_NAME,
            26214400,
            2,
            true);
    @ConfigId("serviceErrorInterval")
    public ConfigItem<Long> serviceErrorInterval = new com.renrilin.config.ConfigItem<Long>(Long.valueOf(3600000L));
    /**
     * Same default form as serviceLog, so it is moved the same way.
     */
    @ConfigId("historyLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(value = FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem historyLog = new FileHandlerConfigItem("log/" + HISTORY_LOG_NAME, 512 * 1024, 10, true);

    @ConfigId("userIdleDelay")
    public ConfigItem<Long> userIdleDelay = new ConfigItem<Long>(Long.valueOf(900000L));
    @ConfigId("channelPartner")
    @ConfigIgnoreDefaults
    public ConfigItem<Boolean> channelPartner = new ConfigItem<Boolean>(Boolean.valueOf(false));
    @ConfigId("systrayOnStartup")
    public ConfigItem<Boolean> systrayOnStartup = new ConfigItem<Boolean>(Boolean.TRUE);
    /**
     * getLocation turns this string into a Location.
     */
    @ConfigId("location")
    @ConfigIgnoreDefaults
    public ConfigItem<String> location = new ConfigItem<String>("0.0.0.0:4242");
    @ConfigId("helpNovice")
    public HelpNoviceConfigItem<String> helpNovice = new HelpNoviceConfigItem<String>();
    @ConfigId("licenseFile")
    @ConfigDev
    @ConfigIgnoreDefaults
    public ConfigItem<String> licenseFile = new ConfigItem<String>();
    /**
     * applyConfig passes this to convertVariables and uses null when it is blank.
     */
    @ConfigId("userHome")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> userHome = new ConfigItem<String>();
    @ConfigId("windowsPriorityClass")
    public WindowsPriorityClassConfigItem<String> windowsPriorityClass = new WindowsPriorityClassConfigItem<String>(WindowsPriorityClass.NORMAL);
    @ConfigId("windowsPriorityBoost")
    public ConfigItem<Boolean> windowsPriorityBoost = new ConfigItem<Boolean>(Boolean.FALSE);
    @ConfigId("macIOPriority")
    public MacIOPriorityConfigItem<String> macIOPriority = new MacIOPriorityConfigItem<String>(MacIOPriority.IOPOL_THROTTLE);
    @ConfigId("serviceUIConfig")
    public ServiceUIConfig serviceUI = new ServiceUIConfig();
    /**
     * load reads lastKnownVersion here to detect a new install, and applyConfig guards the
     * authority value here.
     */
    @ConfigId("servicePeerConfig")
    public ServicePeerConfig servicePeer = new ServicePeerConfig();
    /**
     * Holds the backup sets, cache and manifest paths, the file logs and the single-set items that
     * the migration reads.
     */
    @ConfigId("serviceBackupConfig")
    public ServiceBackupConfig serviceBackup = new ServiceBackupConfig();
    @ConfigId("socialNetworkConfig")
    public SocialNetworkConfig socialNetwork = new SocialNetworkConfig();

    // CONSTRUCTORS ---------------------------------------------------------

    public ServiceConfig() {
    }

    /**
     * The file and base name are passed straight to AppConfig.
     */
    public ServiceConfig(final File configXmlFile, final String appBaseName) {
        super(configXmlFile, appBaseName);
    }

    // OVERRIDES ------------------------------------------------------------

    @Override
    public String toString() {
        // Only the items appended here appear; the Windows priority items are added only on
        // Windows, and configDateMs shows its value rather than the item.
        final StringBuilder b = new StringBuilder();
        b.append(LangUtils.getClassShortName(this.getClass()))
                .append("@").append(this.hashCode()).append("[ ");
        b.append("version=").append(this.getVersion());
        b.append(", configDateMs=").append(this.configDateMs != null ? this.configDateMs.getValue() : null);
        b.append(", logPropertiesFile=").append(this.logPropertiesFile);
        b.append(", serviceLog=").append(this.serviceLog);
        b.append(", historyLog=").append(this.historyLog);
        b.append(", userIdleDelay=").append(this.userIdleDelay);
        b.append(", channelPartner=").append(this.channelPartner);
        b.append(", systrayOnStartup=").append(this.systrayOnStartup);
        b.append(", location=").append(this.location);
        b.append(", helpNovice=").append(this.helpNovice);
        b.append(", licenseFile=").append(this.licenseFile);
        if (SystemProperties.isOs(Os.Windows)) {
            b.append(", windowsPriorityClass=").append(this.windowsPriorityClass);
            b.append(", windowsPriorityBoost=").append(this.windowsPriorityBoost);
        }
        b.append(", serviceUI=").append(this.serviceUI);
        b.append(", servicePeer=").append(this.servicePeer);
        b.append(", serviceBackup=").append(this.serviceBackup);
        b.append(", socialNetwork=").append(this.socialNetwork);
        b.append("]");
        return b.toString();
    }

    // UTILITY METHODS --------------------------------------------------

    public static String configDateToString(final Date d) {
        // A null date gives the text "null"; otherwise the time is formatted with a colon before
        // the milliseconds.
        return d != null ? Time.getTimeString(d, "yyyy-MM-dd'T'HH:mm:ss:SSS") : "null";
    }

    // MIGRATION SUPPORT CODE ------------------------------------------------
    /**
     * Migrates the pre-existing single backup set configuration to the
     * version 2 backup sets, unless the config is already at version 2.
     *
     * @return - BackupSetConfig to assign to the BackupSet holding guid;
     *         otherwise null (NO MIGRATION PERFORMED)
     */
    @Deprecated
    public BackupSetConfig migrateConfigFromVersionOnetoTwoForBackupSets(final String defaultBackupSetName) {
        if (getVersion() >= Versions.TW0) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("MIGRATE_CONFIG:: SKIP - already migrated to Version 2");
            }
            // NO MIGRATION REQUIRED
            return null;
        }

        final ServiceBackupConfig sb = this.serviceBackup;

        // The name of the old enum traffic class becomes the string value of the site-local
        // setting.
        sb.siteLocalTcpTrafficClass.setValue(sb.tcpTrafficClass.get().name());

        // The inbound window takes the backup window's value and lock before either is moved into
        // the set.
        migrate(sb.inboundRunWindow, sb.backupRunWindow);

        final BackupPathsConfig oldPaths = sb.backup.backupPaths;

        // 1. get/create the single set
        BackupSetConfig set = sb.backup.backupSets.get(1L);
        // When key 1 is missing a default set is added; the name is set either way.
        if (set == null) {
            set = sb.backup.backupSets.addNewDefaultBackupSet(defaultBackupSetName);
        }
        set.name.setValue(defaultBackupSetName);

        // 2. migrate
        migrate(set.backupOpenFiles, sb.backup.backupOpenFiles);

        migrate(set.backupPaths.lastModified, oldPaths.lastModified);
        migrate(set.backupPaths.manualFileWatchPatterns, oldPaths.manualFileWatchPatterns);
        migrate(set.backupPaths.pathSet, oldPaths.pathSet);
        migrate(set.backupPaths.systemExcludes, oldPaths.systemExcludes);
        migrate(set.backupPaths.userExcludes, oldPaths.userExcludes);
        migrate(set.backupPaths.visibleSystemExcludes, oldPaths.visibleSystemExcludes);

        migrate(set.backupRunWindow, sb.backupRunWindow);

        migrate(set.compression, sb.backup.compression);
        migrate(set.dataDeDuplication, sb.backup.dataDeDuplication);

        migrate(set.dataDeDupAutoMaxFileSize, sb.backup.dataDeDupAutoMaxFileSize);
        migrate(set.dataDeDupAutoMaxFileSizeForWan, sb.backup.dataDeDupAutoMaxFileSizeForWan);

        migrate(set.encryptionEnabled, sb.backup.encryptionEnabled);

        migrate(set.scanInterval, sb.backup.scanInterval);
        migrate(set.scanTime, sb.backup.scanTime);
        // scanTime ends up unlocked even if the old item was locked, overriding the lock copied by
        // migrate.
        set.scanTime.setLocked(false);

        migrate(set.watchFiles, sb.backup.watchFiles);

        // The watcher's no-activity interval becomes the set's backup frequency.
        migrate(set.retentionPolicy.backupFrequency, sb.backup.watcherNoActivityInterval);
        migrate(set.retentionPolicy.keepDeleted, sb.backup.keepDeleted);
        migrate(set.retentionPolicy.keepDeletedMinutes, sb.backup.keepDeletedMinutes);
        migrate(set.retentionPolicy.versionLastNinetyDaysInterval, sb.backup.versionLastNinetyDaysInterval);
        migrate(set.retentionPolicy.versionLastWeekInterval, sb.backup.versionLastWeekInterval);
        migrate(set.retentionPolicy.versionLastYearInterval, sb.backup.versionLastYearInterval);
        migrate(set.retentionPolicy.versionPrevYearsInterval, sb.backup.versionPrevYearsInterval);
        migrate(set.retentionPolicy.lastModified, sb.backup.retentionPolicyLastModified);

        // 3. Mark migration as completed to prevent re-migrations
        this.setVersion(Versions.TW0);

        // The returned set is the one under key 1 or the newly added default set.
        return set;
    }

    /**
     * drop migration helper that set new config items based on old ones
     *
     * NOTE: both config items must be of same type and have compatible value
     * types
     */
    private static void migrate(final ConfigItem newItem, final ConfigItem oldItem) {
        // Raw types skip the generic type check, so a value type that does not match is not caught
        // here; the lock state is copied along with the value.
        newItem.setValue(oldItem.getValue());
        newItem.setLocked(oldItem.isLocked());
    }

}
