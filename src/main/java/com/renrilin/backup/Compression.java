/*
 * Three constants with no fields or methods of their own.
 */
package com.renrilin.backup;

/**
 * Whether a backup set compresses its blocks; kept by name in the configuration.
 */
public enum Compression {
    ON,
    OFF,
    AUTOMATIC
}
