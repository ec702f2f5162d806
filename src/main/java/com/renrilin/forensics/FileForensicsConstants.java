/*
 * Declares each forensics setting as a public static typed setting, with its key and, where it has
 * one, its default. The scan default, 24*60*60*1000, is 86,400,000 ms, one day; processing
 * defaults to 900,000 ms, or 15 minutes. Reports hold 1000 events and wait 60,000 ms. The discard
 * marks work as a pair: with the defaults, once unsent reports pass 100 MB the oldest are dropped
 * until 80 MB remain, so the high mark must stay above the low one.
 */
package com.renrilin.forensics;

import com.renrilin.setting.BooleanSetting;
import com.renrilin.setting.IntSetting;
import com.renrilin.setting.LongSetting;
import com.renrilin.setting.PatternListSetting;
import com.renrilin.setting.StringListSetting;

/**
 * The organization's settings of file forensics (security tools): whether it is on, what it watches, how often it
 * scans and processes, and where and how it reports to the data ingest service.
 */
public final class FileForensicsConstants {

    /**
     * Private, so the class only holds constants and cannot be instantiated.
     */
    private FileForensicsConstants() {
    }

    public static final BooleanSetting FILE_FORENSICS_ENABLED = new BooleanSetting("org-securityTools-forensics-enable", false);
    public static final BooleanSetting PROCESS_OPEN_FILES = new BooleanSetting("org-securityTools-forensics-processOpenFiles", false);
    /** Milliseconds between scans of the forensics paths. */
    public static final LongSetting SCAN_INTERVAL = new LongSetting("org-securityTools-forensics-scanInterval", 24L * 60 * 60 * 1000);
    /** Milliseconds between passes over the recorded file activity. */
    public static final LongSetting PROCESSING_INTERVAL = new LongSetting("org-securityTools-forensics-processingInterval", 15L * 60 * 1000);
    /** Events in one report. */
    public static final IntSetting DIS_REPORT_SIZE = new IntSetting("org-securityTools-dis-reportSize", 1000);
    /** Milliseconds a report waits to fill up before it is sent. */
    public static final LongSetting DIS_REPORT_DELAY = new LongSetting("org-securityTools-dis-reportDelay", 60L * 1000);
    /** The data ingest service's address(es); the first is used. */
    public static final StringListSetting DATA_INGEST_SERVICE_LOCATION = new StringListSetting("org-securityTools-dis-location");
    /** Above this many MB of unsent reports, the oldest are dropped (counted as lost)... */
    public static final LongSetting DISCARD_MB_HIGH_WATERMARK = new LongSetting("org-securityTools-dis-discardHighWatermarkMB", 100L);
    /** ...until this many MB are left. */
    public static final LongSetting DISCARD_MB_LOW_WATERMARK = new LongSetting("org-securityTools-dis-discardLowWatermarkMB", 80L);
    /**
     * Unlike the settings above, these three lists are given no default value here.
     */
    public static final StringListSetting INCLUDED_PATHS = new StringListSetting("org-securityTools-forensics-includedPaths");
    public static final StringListSetting EXCLUDED_PATHS = new StringListSetting("org-securityTools-forensics-excludedPaths");
    public static final PatternListSetting SYSTEM_FILE_EXCLUSIONS = new PatternListSetting("org-securityTools-forensics-systemExclusions");
}
