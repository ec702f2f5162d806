/*
 * Holds the immutable paths and filter flag used for restore location mapping; the three paths may
 * each be null.
 */
package com.renrilin.backup.handler

/**
 * Settings for applying location mapping.
 */
class RestoreLocationSettings(
    val sourceUserHome: String?,
    val destUserHome: String?,
    val alternateLocation: String?,
    val osMetadataFilterEnabled: Boolean = true,
) {
    override fun toString(): String =
        "RestoreLocationSettings[sourceUserHome=$sourceUserHome, destUserHome=$destUserHome" +
            ", alternateLocation=$alternateLocation, osMetadataFilterEnabled=$osMetadataFilterEnabled]"

    companion object {
        /**
         * Shared default whose three paths are null, with the filter flag left at its default of
         * true.
         */
        @JvmField
        val EMPTY: RestoreLocationSettings = RestoreLocationSettings(null, null, null)
    }
}
