/*
 * Rule id 0 with compressed blocks; block size and plain restore come from ABackupRule.
 */
package com.renrilin.backup.handler.rule;


/**
 * Files backed up in the 128-bit cipher era: compressed blocks (kept so their versions restore; backup no longer picks it).
 */
public class Default128BackupRule extends ABackupRule {

    public Default128BackupRule() {
        super(0, true);
    }

}
