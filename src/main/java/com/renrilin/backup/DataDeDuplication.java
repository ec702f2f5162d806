/*
 * Three constants with no fields or methods, and AUTOMATIC is listed first.
 */
package com.renrilin.backup;

/**
 * How hard a backup set looks for blocks it already sent; kept by name in the configuration.
 */
public enum DataDeDuplication {
    AUTOMATIC,
    MINIMAL,
    FULL
}
