package com.ixlatra.service.model;

import com.renrilin.utils.Time;

import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Persisted application state: resume times, license timing and sleep tracking.
 */
public class AppState implements Serializable {
    /**
     * A fixed serialVersionUID keeps persisted instances loadable after compatible field changes.
     */
    private static final long serialVersionUID = -8035450553653691084L;

    private static final Logger log = Logger.getLogger(AppState.class.getName());
    
    // the system time when we should resume backups for PP.
    private long resumeSystemTime = 0;

    // the backup time when we should resume backups for PP.
    private long resumeBackupTime = 0;

    // the license expire time
    private long licenseExpireTime = 0;
    // the license revalidate interval
    private long reauthorizeInterval = 86400000L;
    // the number of minutes the system has been sleeping for
    private int sleepMinutes = 0;
    // the last time that we were actively running
    private long lastAwakeTime = 0;
    
    // the time when we last validated the license
    private long lastAuthorizedTime = 0;

    // why this computer was last made to reauthorize (GuidCommand: an identity reassignment)
    private com.ixlatra.common.CPErrors.Reauthorize reauthorizeError;
    
    /**
     * Only resume and license timing are reset. Sleep tracking and the last authorization time
     * keep their values.
     */
    public void clear() {
        resumeSystemTime = 0;
        resumeBackupTime = 0;
        licenseExpireTime = 0;
        // The default reauthorize interval is 86,400,000 ms, which is 24 hours.
        reauthorizeInterval = 86400000L;
    }

    /*
     * accessors...
     */
    
    public long getLicenseExpireTime() {
        return licenseExpireTime;
    }
    
    public void setLicenseExpireTime(long licenseExpireTime) {
        this.licenseExpireTime = licenseExpireTime;
    }
    
    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }
    
    public void setReauthorizeInterval(long reauthInterval) {
        this.reauthorizeInterval = reauthInterval;
    }
    
    public long getResumeSystemTime() {
        return resumeSystemTime;
    }
    
    public void setResumeSystemTime(long resumeSystemTime) {
        this.resumeSystemTime = resumeSystemTime;
    }
    
    public long getResumeBackupTime() {
        return resumeBackupTime;
    }
    
    public void setResumeBackupTime(long resumeBackupTime) {
        this.resumeBackupTime = resumeBackupTime;
    }
    
    /* 
     * called by SystemSleepCheck
     */
    public long getAwakeTime() {
        return lastAwakeTime;
    }
    
    public int getSleepMinutes() {
        return sleepMinutes;
    }
    
    /**
     * Both values are set in one call so the awake time and sleep count stay paired.
     */
    public void markAwakeTime(long time, int minutes) {
        this.lastAwakeTime = time;
        this.sleepMinutes = minutes;
    }

    /**
     * Zero-valued times are treated as unset and are not logged.
     */
    public void log() {
        try {
            log.config("AppState.reauthorizeInterval=" + reauthorizeInterval);
            if (licenseExpireTime>0)
                log.config("AppState.licenseExpireTime=" + Time.getTimeString(licenseExpireTime));
            if (resumeSystemTime>0)
                log.config("AppState.resumeSystemTime=" + Time.getTimeString(resumeSystemTime));
            if (resumeBackupTime>0)
                log.config("AppState.resumeBackupTime=" + Time.getTimeString(resumeBackupTime));
            if (lastAwakeTime>0)
                log.config("AppState.lastAwakeTime=" + Time.getTimeString(lastAwakeTime));
            if (lastAuthorizedTime>0)
                log.config("AppState.lastAuthorizedTime=" + Time.getTimeString(lastAuthorizedTime));
            log.config("AppState.sleepMinutes=" + sleepMinutes);
        } catch (Throwable t) {
            log.log(Level.WARNING, t.toString(), t);
        }
    }

    public void setLastAuthorizedTime(long lastAuthTime) {
        this.lastAuthorizedTime = lastAuthTime;
    }

    public long getLastAuthorizedTime() {
        return this.lastAuthorizedTime;
    }

    public void setReauthorizeError(com.ixlatra.common.CPErrors.Reauthorize reauthorizeError) {
        this.reauthorizeError = reauthorizeError;
    }
}
