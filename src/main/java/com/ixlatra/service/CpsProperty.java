/*
 * Declares the service's settings as typed static property fields in nested holder classes that
 * the property framework reads, each with its key and default.
 */
package com.ixlatra.service;

import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

/**
 * The service's system properties, by area.
 */
public final class CpsProperty {

    private CpsProperty() {
    }

    @PropertyContainer
    public static final class Migration {

        /**
         * Read as an int that defaults to 2; a change takes effect only after a restart.
         */
        @Property(name = "c42.user.migration.local.backups.keep", defaultValue = "2", requiresRestart = true)
        @PropertyDescription("How many Windows user-settings backups (usmt_* folders) are kept locally, the new one included")
        public static final IntProperty NUM_LOCAL_BACKUPS_TO_KEEP = IntProperty.create();
    }
}
