/*
 * Result of listing one path: the module name, the requested item and its children. The children
 * list starts empty and addChild appends in call order. getChildren hands out the live list, so
 * callers see later additions. toString reports only the number of children.
 */
package com.ixlatra.common.filetransfer;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a module holds at a path: the requested item and, for a folder, its children (one level).
 */
public class FileListing implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String moduleName;
    private final FileItem requested;
    private final ArrayList<FileItem> children = new ArrayList<FileItem>();

    public FileListing(String moduleName, FileItem requested) {
        this.moduleName = moduleName;
        this.requested = requested;
    }

    public String getModuleName() {
        return moduleName;
    }

    public FileItem getRequested() {
        return requested;
    }

    public ArrayList<FileItem> getChildren() {
        return children;
    }

    public void addChild(FileItem child) {
        children.add(child);
    }

    @Override
    public String toString() {
        return "FileListing[ module=" + moduleName + ", " + requested + ", children=" + children.size() + " ]";
    }
}
