/*
 * A single method turns a job's folders, config files, extra arguments and type into a USMT that
 * is ready to run, so callers depend only on this interface.
 */
package com.ixlatra.service.migration;

import com.ixlatra.service.ui.UIController;
import com.renrilin.os.ICPNative;

import java.util.List;

/**
 * Makes the run of the User State Migration Tool for one migration job (MigrationService; a test gives its own).
 */
public interface IUsmtFactory {

    USMT newUsmt(ICPNative cpNative, UIController uiController, String usmtDir, String outputDir, String logDir,
            String configXml, List<String> customXmls, String customArgs, USMT.JobType jobType);
}
