/*
 * Tags restore jobs that need handling other than an ordinary restore.
 */
package com.renrilin.backup.restore;

/**
 * The kind of a restore job, when it is not an ordinary one (a job of no type): PUSH, a restore pushed to another
 * computer, whose files stay readable by everyone.
 */
public enum RestoreType {
    PUSH
}
