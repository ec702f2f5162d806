/*
 * Rule id 4 with compressed blocks; everything else comes from ABackupRule.
 */
package com.renrilin.backup.handler.rule;


/**
 * Files (and directories and other entries) backed up with compressed blocks; id 4 is the handler id the manifests fall back to.
 */
public class DefaultBackupRule extends ABackupRule {

    public DefaultBackupRule() {
        super(4, true);
    }

}
