/*
 * Logs the class path for diagnosis: first each entry of the java.class.path property, then the
 * URLs of every URLClassLoader in the chain from this class's loader upward.
 */
package com.renrilin.lang;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class path of the running program, for the logs.
 */
public class ClassPathHacker {

    private static final Logger log = Logger.getLogger(ClassPathHacker.class.getName());

    private ClassPathHacker() {
    }

    /**
     * Logs each entry of the class path, then the URLs of the class loaders that have them.
     */
    public static void logURLs(Level level) {
        // A missing property falls back to an empty string, which splits into one empty entry, so
        // one blank classpath= line is logged.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            log.log(level, "classpath=" + entry);
        }
        // The walk stops at the bootstrap loader, which getParent reports as null; loaders that
        // are not URLClassLoaders are passed over silently.
        for (ClassLoader cl = ClassPathHacker.class.getClassLoader(); cl != null; cl = cl.getParent()) {
            if (cl instanceof URLClassLoader) {
                for (URL url : ((URLClassLoader) cl).getURLs()) {
                    log.log(level, cl.getClass().getSimpleName() + ".url=" + url);
                }
            }
        }
    }
}
