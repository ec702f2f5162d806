/*
 * Names the seven restore subtypes a restore can be tagged with.
 */
package com.renrilin.backup.restore;

public enum RestoreSubType {
    ZIP,
    LEGAL_HOLD,
    SERVER_FILESYSTEM,
    STANDARD,
    DEVICE_MIGRATION, USMT_PROFILE,
    SFTP
}
