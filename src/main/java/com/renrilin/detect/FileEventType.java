package com.renrilin.detect;

import java.util.EnumSet;

/**
 * A enum representing possible different types of file system events.  The RULE_MATCH, DOWNLOAD, UPLOAD, OPEN, RESTORE, and SCAN event
 * types are only used for detections sent to the DetectionRuleEngine
 *
 */
public enum FileEventType
{
    /**
     * ALL_FILE_ACTIVITY lists exactly these three. Adding a constant here does not change it, so
     * that set must be edited separately.
     */
    CREATE,
    DELETE,
    MODIFY,
    
    // The following are used for detections sent to the DetectionRuleEngine
    SCAN,
    OPEN,
    DOWNLOAD,
    UPLOAD,
    RESTORE,
    RULE_MATCH;
    
    // Most methods in File activity detection count only these as "file activity"
    public static final EnumSet<FileEventType> ALL_FILE_ACTIVITY = EnumSet.of(
            FileEventType.CREATE,
            FileEventType.DELETE,
            FileEventType.MODIFY);
}
