/*
 * Publishes a languages directory through the file transfer service and reports a language version
 * read from the txt.properties file inside it. The version is cached and reread only when that
 * file's modification time changes, so getLanguageVersion can be called often without reparsing.
 */
package com.ixlatra.common.languageupdate;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.renrilin.exception.DebugException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LanguageUpdateServer {

    private static final Logger log = Logger.getLogger(LanguageUpdateServer.class.getName());

    private static final String DEFAULT_TXT_PROPS = "txt.properties";
    

    /**
     * Paths matching these patterns are left out of the transferred module.
     */
    private static final String[] EXCLUDES = { ".svn" };
    
    private final File txtProps;
    private long txtPropsLastMod;
    private String languageVersion;

    public LanguageUpdateServer(String languagesDir) throws FileNotFoundException, Exception {
        final FileTransferService.Module m = FileTransferService.getInstance().addModule(CPConstant.LANGUAGES_FILE_TRANSFER_MODULE, new File(languagesDir));
        m.setExcludePatterns(EXCLUDES);
        txtProps = new File(languagesDir + "/" + DEFAULT_TXT_PROPS);

        // Construction fails rather than leaving the server with no version source; the module is
        // already registered by this point.
        if (!txtProps.exists()) {
            throw new FileNotFoundException("LANG:: LanguageUpdateServer: default txt props NOT FOUND! " + txtProps);
        }

        try {
            updateLanguageVersion();
        } catch ( Exception e ) {
            throw new Exception("LANG:: LanguageUpdateServer: Exception getting language version! " + e, e);
        }

        log.info("LANG:: LanguageUpdateServer initialized. languagesDir=" + languagesDir + ", txtProps=" + txtProps + ", languageVersion=" + languageVersion);
    }

    public String getLanguageVersion() {
        try {
            updateLanguageVersion();
        } catch ( Exception e ) {
            DebugException d = new DebugException("LANG:: LanguageUpdateServer: Exception getting language version! " + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
        }
        
        return languageVersion;
    }
    
    private void updateLanguageVersion() throws Exception {
        // File.lastModified returns 0 when the file is missing, so a deleted file keeps this
        // branch taken: each call tries to open it, gets FileNotFoundException, and
        // getLanguageVersion logs that and returns the last cached version.
        if ( txtPropsLastMod == 0 || txtPropsLastMod != txtProps.lastModified() ) {
            // The time is stored before loading, so if parsing fails the same file is not reread
            // until its time changes.
            txtPropsLastMod = txtProps.lastModified();
            final Properties props = new Properties();
            FileInputStream in = new FileInputStream(txtProps);
            try {
                props.load(in);
                // Yields null when the .languageVersion key is absent.
                languageVersion = props.getProperty(".languageVersion");
                log.info("LANG:: LanguageUpdateServer: language version updated. languageVersion=" + languageVersion);
            } finally {
                in.close();
            }
        }
    }
}
