package com.jniwrapper.win32.io;

/**
 * Stand-in for JNIWrapper's win32 io FileSystemException (not on Maven Central): a file system watch failed.
 */
public class FileSystemException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FileSystemException(String message) {
        super(message);
    }
}
