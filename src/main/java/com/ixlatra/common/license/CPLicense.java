/*
 * A license with an expiry whose type (TRIAL, FREE, PLUS or PRO) is stored as the reference id
 * string, and which can hold child licenses that widen what it authorizes. A permission passes if
 * this license grants it or any child does, and the string form appends each non-null child after
 * the base text.
 */
package com.ixlatra.common.license;

import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.IPermission;
import com.renrilin.utils.LangUtils;

import java.util.ArrayList;
import java.util.List;

public class CPLicense extends ExpireLicense {

    public static enum Type {
        TRIAL,
        FREE,
        PLUS,
        PRO
    }

    public static final String FREE_KEY = "0000000000000000";
    private static final long serialVersionUID = -7804442204127214901L;

    // additional licenses held by this one
    private final List<ILicense> childLicenses = new ArrayList<ILicense>();

    // deprecated; referenceId is still read as a fallback in getType()
    @Deprecated
    private String referenceId;
    @Deprecated
    private Integer numberOfDays;

    public CPLicense() {
        super();
    }

    public CPLicense(IPermission... permissions) {
        super(permissions);
    }

    public Type getType() {
        // The base reference id wins whenever it has a value.
        String typeStr = LangUtils.hasValue(super.getReferenceId()) ? super.getReferenceId() : referenceId;
        if (!LangUtils.hasValue(typeStr)) {
            return Type.FREE;
        }
        try {
            // Matching is exact and case sensitive: "PRO" gives PRO, "B42_PRO" fails here and maps
            // to PRO below, and "pro" or any other unknown text ends as PLUS.
            return Type.valueOf(typeStr);
        } catch (Throwable t) {
            // do nothing- fall over to old option
        }
        // match old Ids
        if (LangUtils.equals(typeStr, "B42_FREE")) {
            return Type.FREE;
        } else if (LangUtils.equals(typeStr, "B42_TRIAL")) {
            return Type.TRIAL;
        } else if (LangUtils.equals(typeStr, "B42_PRO")) {
            return Type.PRO;
        }
        return Type.PLUS;

    }

    public void setType(Type t) {
        // Throws NullPointerException for a null type, as t.name() is called.
        setReferenceId(t.name());
    }

    // /CLOVER:OFF
    @Override
    public boolean isAuthorized(IPermission perm) {
        return isAuthorized(perm, true);
    }

    @Override
    public boolean isAuthorized(IPermission perm, boolean checkExpired) {
        // check this license
        boolean auth = super.isAuthorized(perm, checkExpired);
        if (auth) {
            return true;
        } // else check the children

        for (ILicense license : childLicenses) {
            // Children are asked with the one-argument form, so the caller's checkExpired value is
            // not passed on to them.
            if (license.isAuthorized(perm)) {
                return true;
            }
        }

        return false;
    }

    // \CLOVER:ON

    public boolean isTrial() {
        return (getType().equals(Type.TRIAL));
    }

    public boolean isFree() {
        return (getType().equals(Type.FREE));
    }

    public void addLicense(ILicense license) {
        childLicenses.add(license);
    }

    public List<ILicense> getLicenses() {
        // A copy of the list is returned, so callers cannot add or remove children through it.
        return new ArrayList<ILicense>(childLicenses);
    }

    @Override
    protected void tos(StringBuffer buff) {
        super.tos(buff);
        for (ILicense license : childLicenses) {
            if (license != null) {
                buff.append("; " + license.toString());
            }
        }
    }

}
