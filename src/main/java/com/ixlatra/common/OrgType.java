/*
 * Lists three organization kinds; only BUSINESS answers true to isBusiness(), so ENTERPRISE does
 * not count.
 */
package com.ixlatra.common;

/**
 * The kind of organization this client's user belongs to (PatchType gives the one of each install kind; the
 * service's config keeps the user's, AppConfig.orgType).
 */
public enum OrgType {
    CONSUMER,
    BUSINESS,
    ENTERPRISE;

    public boolean isBusiness() {
        return this == BUSINESS;
    }
}
