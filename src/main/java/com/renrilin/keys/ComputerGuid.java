/*
 * Computer key built only through of(); each call makes a new instance, and equality comes from
 * the value, not identity.
 */
package com.renrilin.keys;

/**
 * Typed key: the guid of a computer, wrapping its long value so that it is not mixed up with the other ids.
 */
public final class ComputerGuid extends ALongKey {

    private static final long serialVersionUID = 1L;

    private ComputerGuid(long value) {
        super(value);
    }

    public static ComputerGuid of(long value) {
        return new ComputerGuid(value);
    }
}
