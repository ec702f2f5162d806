/*
 * Builds a new JavaOptionUpdater for the file named by a configuration property, read at each
 * call.
 */
package com.renrilin.javaoptions;

import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringProperty;

import java.nio.file.Paths;

/**
 * Makes the JavaOptionUpdater of the service's launch script.
 */
@PropertyContainer
public class JavaOptionUpdaterFactory {

    @Property(name = "c42.service.launch.options.file", defaultValue = "service.vmoptions", requiresRestart = true)
    @PropertyDescription("The file of JVM options that the service's launcher reads, relative to the install folder")
    public static final StringProperty LAUNCH_OPTIONS_FILE = StringProperty.create();

    public JavaOptionUpdater getJavaOptionUpdater() {
        // Paths.get keeps a relative value relative, so the file is resolved against the process's
        // working directory. Each call returns a new updater, so its lock is not shared with other
        // updaters.
        return new JavaOptionUpdater(Paths.get(LAUNCH_OPTIONS_FILE.getValue()));
    }
}
