/*
 * Names the reasons a backup query can fail: no connection, no setup, expiry, crypto or I/O
 * errors.
 */
package com.renrilin.backup.restore;

/**
 * Why a backup query (browse, versions, contents, search) gave no result; set on the query data that goes back to
 * the desktop, which shows it in place of the restore tree.
 */
public enum BackupQueryErrorCode {
    NOT_CONNECTED,
    NOT_INITIALIZED,
    EXPIRED,
    CRYPTO_EXCEPTION,
    IO_EXCEPTION
}
