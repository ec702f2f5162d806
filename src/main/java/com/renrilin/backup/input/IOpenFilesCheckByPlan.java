package com.renrilin.backup.input;

/**
 * Tells whether the open files of a plan may be read through a shadow copy (the plan-keyed twin of
 * IOpenFilesCheckByBackupSet; nothing in the tree calls a member of it yet).
 */
public interface IOpenFilesCheckByPlan {
}
