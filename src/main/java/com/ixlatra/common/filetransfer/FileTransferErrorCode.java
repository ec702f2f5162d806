/*
 * Codes put in a FileTransferException's error set to tell why the transfer of a path failed.
 */
package com.ixlatra.common.filetransfer;

/**
 * Why a file transfer failed.
 */
public enum FileTransferErrorCode {
    MODULE_NOT_FOUND, FILE_NOT_FOUND, NOT_A_FILE, IO_EXCEPTION, MESSAGE_ERROR, DST_DIR_NOT_FOUND, DST_IO_ERROR,
    SRC_MUST_BE_A_FILE
}
