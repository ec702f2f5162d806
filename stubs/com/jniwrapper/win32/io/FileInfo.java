package com.jniwrapper.win32.io;

/**
 * Stand-in for JNIWrapper's win32 io FileInfo (not on Maven Central): the file a file system event is about.
 */
public class FileInfo {

    private final String fileName;
    private final long size;
    private final long creationTime;
    private final long lastWriteTime;

    public FileInfo(String fileName, long size, long creationTime, long lastWriteTime) {
        this.fileName = fileName;
        this.size = size;
        this.creationTime = creationTime;
        this.lastWriteTime = lastWriteTime;
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "FileInfo[" + fileName + ", size=" + size + ", created=" + creationTime + ", written=" + lastWriteTime + "]";
    }
}
