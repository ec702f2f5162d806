/*
 * Rule id 5 with uncompressed blocks; block size and plain restore come from ABackupRule.
 */
package com.renrilin.backup.handler.rule;


/**
 * Files that match the no-compression patterns (already compressed media, archives): blocks are stored uncompressed.
 */
public class NoCompressionBackupRule extends ABackupRule {

    public NoCompressionBackupRule() {
        super(5, false);
    }

}
