/*
 * Requests the folders at a path on the service's computer, optionally with those of each parent,
 * filtered by a java.io.FileFilter that travels with the message. fromObject copies all three
 * fields from another instance.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;
import java.io.FileFilter;

/**
 * Asks for the folders of a path on the service's computer (and those of its parents), filtered.
 */
public class LoadRemotePathRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 8727297003586275943L;

    private String path;
    private boolean parentPaths;
    /**
     * The field holds a java.io.FileFilter object, not a description of one, and getFilter returns
     * that same object.
     */
    private FileFilter fileFilter;

    public LoadRemotePathRequestMessage() {
    }

    /**
     * path is a plain String here, not the Path type the other path requests use.
     */
    public LoadRemotePathRequestMessage(String path, boolean parentPaths, FileFilter fileFilter) {
        this.path = path;
        this.parentPaths = parentPaths;
        this.fileFilter = fileFilter;
    }

    public String getPath() {
        return this.path;
    }

    public boolean isParentPaths() {
        return this.parentPaths;
    }

    public FileFilter getFilter() {
        return this.fileFilter;
    }

    @Override
    public void fromObject(Object o) {
        final LoadRemotePathRequestMessage msg = (LoadRemotePathRequestMessage) o;
        this.path = msg.path;
        this.parentPaths = msg.parentPaths;
        this.fileFilter = msg.fileFilter;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The filter appears through its own toString.
        return super.toString() + "[ path=" + this.path + ", parentPaths=" + this.parentPaths + ", fileFilter=" + this.fileFilter + " ]";
    }
}
