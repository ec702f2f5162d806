/*
 * Looks up a Volume Shadow Copy of a file, either by plan or by backup set, each with its own
 * eligibility check. An empty Optional means no shadow copy is given, and any failure is thrown as
 * a plain Exception.
 */
package com.renrilin.backup.input;

import com.renrilin.keys.PlanUid;
import com.renrilin.os.win.vss.VolumeShadowFile;

import java.io.File;
import java.util.Optional;

/**
 * Gives the Volume Shadow Copy of a file (Windows), so that a file open in another program can be read; the check
 * tells whether open files of the plan or backup set may be read through a shadow copy.
 */
public interface IShadowFileProvider {

    Optional<VolumeShadowFile> getVolumeShadowFile(File file, PlanUid planUid, IOpenFilesCheckByPlan eligibilityCheck)
            throws Exception;

    Optional<VolumeShadowFile> getVolumeShadowFile(File file, Long backupSetId,
            IOpenFilesCheckByBackupSet eligibilityCheck) throws Exception;
}
