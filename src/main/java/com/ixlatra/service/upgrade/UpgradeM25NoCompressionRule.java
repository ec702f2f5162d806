/*
 * Moves no-compression file patterns from a legacy handler properties file into the service
 * configuration. isAlreadyApplied returns false only while the configured noCompressionPatterns
 * list is empty. run then reads the file named by handlerFile and takes the value stored under the
 * legacy handler's class name as a pattern string. It appends that to the list, saves the config,
 * and reinitializes BackupRuleFactory with the updated list.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.handler.rule.BackupRuleFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.OsPatternList;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeM25NoCompressionRule implements IUpgrade {

    private static final Logger log = Logger.getLogger(UpgradeM25NoCompressionRule.class.getName());

    private static final String NAME = UpgradeM25NoCompressionRule.class.getSimpleName();
    private static final String LEGACY_HANDLER_NAME = "com.renrilin.backup.handler.NoCompressionBackupHandler";

    public boolean isAlreadyApplied(CPService app) {
        boolean applied = true;
        ServiceConfig config = app.getConfig();
        OsPatternList patternList = config.serviceBackup.backup.noCompressionPatterns.getValue();
        if (patternList.size() == 0) {
            applied = false;
        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    public void run(CPService app) {
        log.info("Applying " + NAME);
        // Handle if legacy handler file rules are set and nothing added
        // yet in new UI.
        // Get the patterns from file and update the CL configuration.
        ServiceConfig config = app.getConfig();
        String handlerFile = config.serviceBackup.backup.handlerFile.getValue();
        try {
            // A blank handlerFile setting or a missing file leaves the config untouched, so the
            // next start still sees an empty list and runs this upgrade again.
            if (LangUtils.hasValue(handlerFile)) {
                File f = new File(handlerFile);
                if (f.exists()) {
                    Properties props = new Properties();
                    FileInputStream in = new FileInputStream(handlerFile);
                    props.load(in);
                    in.close();
                    // The property key is the fully qualified class name in LEGACY_HANDLER_NAME; a
                    // missing or empty value adds nothing.
                    String patterns = (String) props.get(LEGACY_HANDLER_NAME);
                    if (LangUtils.hasValue(patterns)) {
                        config.serviceBackup.backup.noCompressionPatterns.getValue().addPatterns(
                                new OsPatternList(patterns));
                        config.save();
                        OsPatternList patternList = config.serviceBackup.backup.noCompressionPatterns.getValue();
                        BackupRuleFactory.initialize(patternList);
                    }
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Exception getting legacy handler rules - handlerFile=" + handlerFile, e);
        }
        log.info("DONE Applying " + NAME);
    }
}
