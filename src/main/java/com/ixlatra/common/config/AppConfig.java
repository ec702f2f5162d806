/*
 * Binds an XML file to the config fields that AConfig serializes: load parses the file with
 * fromXml and save writes toXmlString back. Subclasses supply further fields; the file is set only
 * by the two-argument constructor, so an instance built with no arguments loads defaults and never
 * saves. Neither method lets an I/O failure escape: load reports it through its return value and
 * save only logs it.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfig;
import com.renrilin.io.FileUtility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An application's configuration kept in an XML file: load reads the file into the config, save writes it back.
 */
public abstract class AppConfig extends AConfig {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(AppConfig.class.getName());

    /**
     * Transient, so the file's location is not part of the serialized config and is null after
     * deserialization.
     */
    private transient File configXmlFile;

    /** The JVM's max heap (e.g. 1024m) that the service's launch script is to use; none set means the launcher's. */
    @com.renrilin.config.annotation.ConfigId("javaMemoryHeapMax")
    public com.renrilin.config.ConfigItem<String> javaMemoryHeapMax = new com.renrilin.config.ConfigItem<String>();

    /** The Windows user-settings migration. */
    @com.renrilin.config.annotation.ConfigId("migrationConfig")
    public MigrationConfig migrationConfig = new MigrationConfig();

    /** The kind of organization of this computer's user (the upgrades for business orgs read it). */
    public com.ixlatra.common.OrgType orgType = com.ixlatra.common.OrgType.CONSUMER;

    protected AppConfig() {
    }

    protected AppConfig(File configXmlFile, String appBaseName) {
        this.configXmlFile = configXmlFile;
    }

    public File getConfigXmlFile() {
        return configXmlFile;
    }

    /**
     * The folder that holds the config file.
     */
    public String getConfPath() {
        return configXmlFile.getAbsoluteFile().getParent();
    }

    /**
     * Reads the config file into this config; a missing or unreadable file leaves the defaults.
     *
     * @return true when the file could not be loaded
     */
    public boolean load(String appBaseName) throws Exception {
        // A null file, from the no-argument constructor, or a path that is not a regular file,
        // such as a directory, counts as not loaded.
        if (configXmlFile == null || !configXmlFile.isFile()) {
            log.info("No config file, using defaults. file=" + configXmlFile);
            return true;
        }
        try {
            fromXml(new String(Files.readAllBytes(configXmlFile.toPath()), StandardCharsets.UTF_8));
            return false;
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to load config file " + configXmlFile + ", " + e, e);
            return true;
        }
    }

    /**
     * Writes the config to its file, through a temporary file so that a failed write leaves the old one.
     */
    public void save() {
        if (configXmlFile == null) {
            return;
        }
        try {
            final File file = configXmlFile.getAbsoluteFile();
            FileUtility.mkdirs(file.getParentFile());
            // The temporary sits beside the target, e.g. conf/app.xml.tmp for conf/app.xml, so the
            // move stays within one folder.
            final File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), toXmlString().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // Failures are only logged; save returns normally, so a caller cannot tell that the
            // file was not written.
            log.log(Level.WARNING, "Unable to save config file " + configXmlFile + ", " + e, e);
        }
    }
}
