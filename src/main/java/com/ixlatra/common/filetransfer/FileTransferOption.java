/*
 * Flags that change how a file transfer runs, each chosen independently of the other.
 */
package com.ixlatra.common.filetransfer;

/**
 * Options of a file transfer: compress the data on the wire; delete local files the source no longer has.
 */
public enum FileTransferOption {
    Compress, Delete
}
