/*
 * Lists kinds of computer and sorts them into backup roles and licensing groups. The private
 * source and target sets answer isSource and isTarget, and the public constants group types for
 * pro and green licensing.
 */
package com.ixlatra.common;

import com.google.common.collect.ImmutableList;

import java.util.EnumSet;
import java.util.List;

public enum ComputerType {
    COMPUTER,
    MOBILE,
    LOCAL,
    @Deprecated
    PLAN,
    EXTERNAL_SOURCE;

    @Deprecated
    public static final String LEGACY_SERVER_COMPUTER_TYPE_STRING = "SERVER";

    /**
     * EXTERNAL_SOURCE can only be a source and LOCAL only a target, while MOBILE and PLAN are
     * neither. A null argument gives false, because EnumSet.contains returns false for null.
     */
    private static final EnumSet<ComputerType> source = EnumSet.of(COMPUTER, EXTERNAL_SOURCE);

    private static final EnumSet<ComputerType> target = EnumSet.of(COMPUTER, LOCAL);

    /**
     * List of computer types that are excluded from pro licensing.
     */
    public static final List<String> EXCLUDE_FROM_PRO_LICENSING = ImmutableList.of(ComputerType.LOCAL.toString(), ComputerType.MOBILE.toString(), ComputerType.EXTERNAL_SOURCE.toString());

    /**
     * List of computer types that are eligible to receive green licenses.
     */
    public static final EnumSet<ComputerType> ELIGIBLE_FOR_GREEN_LICENSES = EnumSet.of(COMPUTER);

    public static boolean isSource(ComputerType ct) {
        return source.contains(ct);
    }

    public static boolean isTarget(ComputerType ct) {
        return target.contains(ct);
    }
}
