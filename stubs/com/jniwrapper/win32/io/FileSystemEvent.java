package com.jniwrapper.win32.io;

import java.util.EventObject;

/**
 * Stand-in for JNIWrapper's win32 io FileSystemEvent (not on Maven Central): a change to a file, with the action as
 * Windows numbers it (FILE_ACTION_ADDED 1 ... FILE_ACTION_RENAMED_NEW_NAME 5).
 */
public class FileSystemEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int action;
    private final FileInfo fileInfo;

    public FileSystemEvent(Object source, int action, FileInfo fileInfo) {
        super(source);
        this.action = action;
        this.fileInfo = fileInfo;
    }

    public int getAction() {
        return action;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }
}
