package com.renrilin.backup.input;

/**
 * Tells whether the open files of a plan may be read through a shadow copy (the plan-keyed twin of
 * IOpenFilesCheckByBackupSet).
 */
public interface IOpenFilesCheckByPlan {
}
