/*
 * Holds client-wide state pushed from the service: service OS, resume time and busy flag, security
 * key state, feed URL, social and e-mail settings, restore path and the Mac root volume name. The
 * one instance is reached through a static field set by whichever constructor ran last. Most
 * setters call notifyUpdate only when a value differs, setSecurityKey and a non-null
 * setBackupStatsSummary always do, while setDataPassword, setServiceOs, setDefaultRestorePath and
 * setMacRootVolumeName never do.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.utils.DesktopProperties;
import com.ixlatra.service.backup.BackupStatsSummary;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Time;

import java.util.logging.Logger;

/**
 * This class contains information for the client system, EXCEPT model replicants
 * that have their own classes <br/>
 * Currently only a single instance of this model is expected
 */
public class SystemModel extends Model {
    private static final Logger log = Logger.getLogger(SystemModel.class.getName());

    /**
     * Absolute time in milliseconds; 0 or any past time makes getRemainingSystemResumeInMillis
     * return 0.
     */
    private long systemResumeTime = 0; // 0 = false epoch
    private boolean systemBusy;
    private String adFeedUrl;
    private SecurityKeyType securityKeyType;
    private boolean dataKeyExists;
    private DataKey customDataKey;
    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null;
    private String senderEmail = null;
    private String defaultRestorePath = null;
    private Os serviceOs;
    /**
     * While null or empty, transformMacRoot leaves "/" unchanged.
     */
    private String macRootVolumeName; // null if undetermined
    private boolean dataPassword;

    public SystemModel() {
        // Each construction overwrites self, so getInstance returns the newest instance.
        self = this;
    }

    public SystemModel(Os os) {
        self = this;
        serviceOs = os;
    }

    // // Static Access
    private static SystemModel self;

    public static SystemModel getInstance() {
        // With assertions disabled this returns null before any instance exists.
        assert self != null : "Unable to get SystemModel, instance not created yet.";
        return self;
    }

    public boolean isServiceOs(Os os) {
        // serviceOs must be set first; the no-argument constructor leaves it null, which makes
        // this throw NullPointerException.
        return serviceOs.equals(os);
    }

    public void setServiceOs(Os os) {
        this.serviceOs = os;
    }

    public Os getServiceOs() {
        return serviceOs;
    }

    public boolean isServiceLocal() {
        // An exact string match, so a host of "localhost" or any other form gives false.
        return "127.0.0.1".equals(DesktopProperties.getInstance().getServiceHost());
    }

    public long getRemainingSystemResumeInMillis() {
        // With a resume time of 10000 and a current time of 4000 the result is 6000.
        if (this.systemResumeTime > Time.getNowInMillis()) {
            long systemResumeTimeDiff = this.systemResumeTime - Time.getNowInMillis();
            return systemResumeTimeDiff;
        }

        return 0;
    }

    public boolean isSystemBusy() {
        return systemBusy;
    }

    public void setBackupStatsSummary(BackupStatsSummary bss) {

        // Logs under the BackupStats logger name at FINER.
        Logger.getLogger(BackupStats.class.getName()).finer(String.valueOf(bss));

        // A null summary changes nothing and sends no notification.
        if (bss != null) {
            this.systemResumeTime = bss.getResumeSystemTime();
            this.systemBusy = bss.isSystemBusy();
            notifyUpdate();
        }
    }

    /**
     * Whether the user's archives are protected by a data password (the license the service sent says so).
     */
    public void setDataPassword(boolean dataPassword) {
        this.dataPassword = dataPassword;
    }

    public boolean isDataPassword() {
        return dataPassword;
    }

    public void setAdFeedUrl(String adFeedUrl) {
        if (!LangUtils.equals(adFeedUrl, this.adFeedUrl)) {
            this.adFeedUrl = adFeedUrl;
            notifyUpdate();
        }
    }

    public String getAdFeedUrl() {
        return adFeedUrl;
    }

    public void setSecurityKey(SecurityKeyType securityKeyType, boolean dataKeyExists, DataKey customDataKey) {
        this.securityKeyType = securityKeyType;
        this.dataKeyExists = dataKeyExists;
        this.customDataKey = customDataKey;
        notifyUpdate();
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public boolean isDataKeyExists() {
        return dataKeyExists;
    }

    public boolean isPrivateDataPasswordMissing() {
        // Requires setSecurityKey to have run, since a null key type throws here; true only for a
        // private password with no data key.
        if (securityKeyType.equals(SecurityKeyType.PrivatePassword)) {
            return !dataKeyExists;
        }
        return false;
    }

    public boolean isCustomDataKeyMissing() {
        if (securityKeyType.equals(SecurityKeyType.CustomKey)) {
            return !dataKeyExists;
        }
        return false;
    }

    public DataKey getCustomDataKey() {
        return customDataKey;
    }

    public void setTwitterConsumer(String key, String secret) {
        // If either value differs, both are replaced and one notification is sent.
        if (!LangUtils.equals(this.twitterConsumerKey, key) || !LangUtils.equals(this.twitterConsumerSecret, secret)) {
            this.twitterConsumerKey = key;
            this.twitterConsumerSecret = secret;
            notifyUpdate();
        }
    }

    public String getTwitterConsumerKey() {
        return this.twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return this.twitterConsumerSecret;
    }

    public void setSenderEmail(String senderEmail) {
        if (!LangUtils.equals(senderEmail, this.senderEmail)) {
            this.senderEmail = senderEmail;
            notifyUpdate();
        }
    }

    public String getSenderEmail() {
        return this.senderEmail;
    }

    public boolean isTwitterConsumer() {
        // Both key and secret must have a value.
        return LangUtils.hasValue(twitterConsumerKey) && LangUtils.hasValue(twitterConsumerSecret);
    }

    public void setDefaultRestorePath(String defaultRestorePath) {
        this.defaultRestorePath = defaultRestorePath;
    }

    public String getDefaultRestorePath() {
        return this.defaultRestorePath;
    }

    public void setMacRootVolumeName(String macRootVolumeName) {
        this.macRootVolumeName = macRootVolumeName;
    }

    /**
     * Transform the root path "/" into the Mac root volume name when the service runs on a Mac
     * and the volume name is known; any other path is returned unchanged.
     *
     * @param path
     * @return displayable path
     */
    public static String transformMacRoot(String path) {
        // Static, so it reads the current instance, which must exist, and path must not be null.
        // On a Macintosh service with volume name "Root", "/" becomes "Root"; any other path comes
        // back as given.
        if (path.equals("/") && Os.Macintosh.equals(self.serviceOs) && LangUtils.hasValue(self.macRootVolumeName)) {
            return self.macRootVolumeName;
        } else {
            return path;
        }
    }

    @Override
    public void log() {
        // The consumer key and secret, the custom data key and the data-password flag are not
        // logged.
        log.config("SystemModel.securityKeyType=" + securityKeyType);
        log.config("SystemModel.dataKeyExists=" + dataKeyExists);
        log.config("SystemModel.systemResumeTime=" + systemResumeTime);
        log.config("SystemModel.systemBusy=" + systemBusy);
        log.config("SystemModel.adFeedUrl=" + adFeedUrl);
        log.config("SystemModel.senderEmail=" + senderEmail);
        log.config("SystemModel.defaultRestorePath=" + defaultRestorePath);
        log.config("SystemModel.serviceOs=" + serviceOs);
        log.config("SystemModel.macRootVolumeName=" + macRootVolumeName);
    }
}
