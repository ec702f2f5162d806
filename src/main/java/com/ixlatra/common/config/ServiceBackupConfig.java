/*
 * Collects the service's backup settings into one config component, with each public field filed
 * under its @ConfigId. The run windows are written through RunWindowXmlTransformer and the file
 * logs through FileHandlerParamsXmlTransformer. Defaults come from the field initialisers, and the
 * nested Events classes give each of five kinds of item change its own type.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.RunWindowConfigItem;
import com.renrilin.backup.config.RunWindowXmlTransformer;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.config.item.FileHandlerConfigItem;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.net.TrafficClass;
import com.renrilin.utils.Weekday;
import com.renrilin.xml.annotation.XmlTransformer;

import java.util.EnumSet;

/**
 * The service's backup settings: the backup engine's config, when backup runs, how fast it may send, when the user is
 * warned that no backup completed, and the backup and restore file logs.
 */
public class ServiceBackupConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    /**
     * Each event is an empty subclass of AConfigItemModifiedEvent, so the kinds of change differ
     * by type alone and carry nothing beyond what the base class carries.
     */
    public interface Events {
        class MinutesUntilWarningModifiedEvent extends AConfigItemModifiedEvent {
        }

        class MinutesUntilSevereModifiedEvent extends AConfigItemModifiedEvent {
        }

        class HighBandwidthRateModifiedEvent extends AConfigItemModifiedEvent {
        }

        class LowBandwidthRateModifiedEvent extends AConfigItemModifiedEvent {
        }

        class BackupRunWindowModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    @ConfigId("backupConfig")
    public BackupConfig backup = new BackupConfig();

    /**
     * Built from true, 00:00, 00:00 and every weekday. inboundRunWindow below gets the same
     * default as a separate object, so changing one leaves the other as it was.
     */
    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem backupRunWindow = new RunWindowConfigItem(true, "00:00", "00:00", EnumSet.allOf(Weekday.class));

    @ConfigId("inboundRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public RunWindowConfigItem inboundRunWindow = new RunWindowConfigItem(true, "00:00", "00:00", EnumSet.allOf(Weekday.class));

    /** minutes without a completed backup before the user is warned */
    @ConfigId("minutesUntilWarning")
    public ConfigItem<Integer> minutesUntilWarning = new ConfigItem<Integer>(3 * 24 * 60);

    /**
     * 5 * 24 * 60 = 7200 minutes, or five days, against 4320 minutes, or three days, for
     * minutesUntilWarning, so by default the severe threshold lies two days past the warning one.
     */
    @ConfigId("minutesUntilSevere")
    public ConfigItem<Integer> minutesUntilSevere = new ConfigItem<Integer>(5 * 24 * 60);

    @ConfigId("backupStatus")
    @ConfigClientOnly
    public BackupStatusConfigItem<String> backupStatus = new BackupStatusConfigItem<String>(CPRule.BackupStatus.SAFE);

    @ConfigId("backupStatusSent")
    @ConfigClientOnly
    public ConfigItem<Boolean> backupStatusSent = new ConfigItem<Boolean>(Boolean.FALSE);

    /** WAN send rates (bytes a second, 0 for no limit) while the user is away and while the user works */
    @ConfigId("highBandwidthRate")
    public ConfigItem<Float> highBandwidthRate = new ConfigItem<Float>(0F);

    @ConfigId("lowBandwidthRate")
    public ConfigItem<Float> lowBandwidthRate = new ConfigItem<Float>(0F);

    /**
     * The LAN pair mirrors the WAN pair above, with the same 0 default held in separate items.
     */
    @ConfigId("lanHighBandwidthRate")
    public ConfigItem<Float> lanHighBandwidthRate = new ConfigItem<Float>(0F);

    @ConfigId("lanLowBandwidthRate")
    public ConfigItem<Float> lanLowBandwidthRate = new ConfigItem<Float>(0F);

    /**
     * Stored as the name NORMAL; TrafficClassConfigItem.get maps it back to the enum and falls
     * back to NORMAL for an unreadable name. The site-local item below has the same default in its
     * own object.
     */
    @ConfigId("tcpTrafficClass")
    public TrafficClassConfigItem<String> tcpTrafficClass = new TrafficClassConfigItem<String>(TrafficClass.NORMAL);

    @ConfigId("siteLocalTcpTrafficClass")
    public TrafficClassConfigItem<String> siteLocalTcpTrafficClass = new TrafficClassConfigItem<String>(TrafficClass.NORMAL);

    /**
     * Both file logs take the same arguments and differ only in their relative path.
     */
    @ConfigId("backupFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(value = FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem backupFilesLog = new FileHandlerConfigItem("log/backup_files.log", 26214400, 2, true);

    @ConfigId("restoreFilesLog")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    @XmlTransformer(value = FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem restoreFilesLog = new FileHandlerConfigItem("log/restore_files.log", 26214400, 2, true);

    /**
     * The text leaves out inboundRunWindow, the LAN rates, the site-local traffic class and the
     * two file logs.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ backup=" + backup + ", backupRunWindow=" + backupRunWindow
                + ", minutesUntilWarning=" + minutesUntilWarning + ", minutesUntilSevere=" + minutesUntilSevere
                + ", backupStatus=" + backupStatus + ", highBandwidthRate=" + highBandwidthRate + ", lowBandwidthRate="
                + lowBandwidthRate + ", tcpTrafficClass=" + tcpTrafficClass + " ]";
    }
}
