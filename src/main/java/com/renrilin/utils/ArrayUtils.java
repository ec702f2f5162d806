/*
 * Array helpers that tolerate a null array.
 */
package com.renrilin.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers for arrays.
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * The elements of the array (a varargs argument) as a list; an empty list when the array is null.
     */
    @SafeVarargs
    public static <T> List<T> asNullSafeList(T... array) {
        // Copies into an ArrayList so the result can grow, unlike the fixed-size Arrays.asList
        // view. A call with no arguments also gives an empty list.
        return array == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(array));
    }
}
