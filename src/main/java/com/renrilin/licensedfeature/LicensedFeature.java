/*
 * Names licence-gated features as permissions, each carrying a value string and a readable
 * description.
 */
package com.renrilin.licensedfeature;

import com.renrilin.auth.IPermission;

/**
 * Features that only a licence with their permission may use.
 */
public enum LicensedFeature implements IPermission {
    /**
     * The first argument is what getValue reports as the permission's value, the second what
     * getDescription reports; changing a value changes what the IPermission reports.
     */
    FORENSIC_SEARCH("forensicSearch", "File forensics: file activity reported to the data ingest service"),
    SECURITY_TOOLS("securityTools", "Security tools: detection monitoring for the security plans");

    private final String value;
    private final String description;

    LicensedFeature(String value, String description) {
        this.value = value;
        this.description = description;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
