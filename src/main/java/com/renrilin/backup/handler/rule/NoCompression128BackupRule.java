/*
 * Rule id 2 with uncompressed blocks; the rest is ABackupRule's.
 */
package com.renrilin.backup.handler.rule;


/**
 * Files of the 128-bit cipher era whose blocks were stored uncompressed.
 */
public class NoCompression128BackupRule extends ABackupRule {

    public NoCompression128BackupRule() {
        super(2, false);
    }

}
