/*
 * A value-producing function whose get may throw the checked exception type X.
 */
package com.renrilin.core;

@FunctionalInterface
public interface SupplierWithException<T, X extends Exception>
{
    T get() throws X;
}
