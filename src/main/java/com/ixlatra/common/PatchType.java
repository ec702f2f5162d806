/*
 * Maps each patch kind to the organization type it serves and groups the kinds into JAVA and
 * NATIVE sets. NONE has a null org type and belongs to neither set.
 */
package com.ixlatra.common;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

public enum PatchType {
    CRASHPLAN(OrgType.CONSUMER),
    CRASHPLANPRO(OrgType.BUSINESS),
    CRASHPLANPROE(OrgType.ENTERPRISE),
    NONE(null),
    CODE42CRASHPLAN(OrgType.ENTERPRISE),
    CRASHPLANSMB(OrgType.BUSINESS);

    public static final Collection<PatchType> JAVA = ImmutableSet.of(CRASHPLAN, CRASHPLANPRO, CRASHPLANPROE);
    public static final Collection<PatchType> NATIVE = ImmutableSet.of(CODE42CRASHPLAN, CRASHPLANSMB);
    private final OrgType orgType;

    PatchType(final OrgType orgType) {
        this.orgType = orgType;
    }

    /**
     * Returns null for NONE.
     */
    public OrgType getOrgType() {
        return orgType;
    }
}
