package com.jniwrapper.win32.io;

/**
 * Stand-in for JNIWrapper's win32 io FileSystemEventListener (not on Maven Central).
 */
public interface FileSystemEventListener {

    void handle(FileSystemEvent event);
}
