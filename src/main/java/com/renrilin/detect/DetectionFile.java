/*
 * Immutable snapshot of one file as a detection event saw it, assembled through the fluent
 * Builder. Each setter stores one value and returns the builder, and build copies the current
 * values into a new DetectionFile. Only toString exposes the values here.
 */
package com.renrilin.detect;

import com.renrilin.transport.FileType;

/**
 * The detection record of one file: the event, the file's type, path, mtime, size, MIME type and MD5, and when it
 * was taken. Built through {@link Builder}.
 */
public class DetectionFile
{
    private final FileEventType fileEventType;
    private final FileType fileType;
    private final String fullPath;
    private final long lastModified;
    private final long length;
    private final String mimeType;
    private final String md5;
    private final long detectionTimestamp;

    /**
     * Values are copied from the builder at this moment, so changing the builder afterwards does
     * not alter records already built.
     */
    private DetectionFile(Builder b)
    {
        fileEventType = b.fileEventType;
        fileType = b.fileType;
        fullPath = b.fullPath;
        lastModified = b.lastModified;
        length = b.length;
        mimeType = b.mimeType;
        md5 = b.md5;
        detectionTimestamp = b.detectionTimestamp;
    }

    @Override
    public String toString()
    {
        return "DetectionFile [fileEventType=" + fileEventType + ", fileType=" + fileType + ", fullPath=" + fullPath
                + ", lastModified=" + lastModified + ", length=" + length + ", mimeType=" + mimeType + ", md5=" + md5
                + ", detectionTimestamp=" + detectionTimestamp + "]";
    }

    /**
     * Fields left unset keep Java defaults: null for the event, type, path, MIME type and MD5, and
     * 0 for the times and length, which toString shows as null and 0. The builder is not
     * synchronized, so fill and build it on one thread.
     */
    public static class Builder
    {
        private FileEventType fileEventType;
        private FileType fileType;
        private String fullPath;
        private long lastModified;
        private long length;
        private String mimeType;
        private String md5;
        private long detectionTimestamp;

        public Builder fileEventType(FileEventType fileEventType)
        {
            this.fileEventType = fileEventType;
            return this;
        }

        public Builder fileType(FileType fileType)
        {
            this.fileType = fileType;
            return this;
        }

        public Builder fullPath(String fullPath)
        {
            this.fullPath = fullPath;
            return this;
        }

        public Builder lastModified(long lastModified)
        {
            this.lastModified = lastModified;
            return this;
        }

        public Builder length(long length)
        {
            this.length = length;
            return this;
        }

        public Builder mimeType(String mimeType)
        {
            this.mimeType = mimeType;
            return this;
        }

        public Builder md5(String md5)
        {
            this.md5 = md5;
            return this;
        }

        public Builder detectionTimestamp(long detectionTimestamp)
        {
            this.detectionTimestamp = detectionTimestamp;
            return this;
        }

        /**
         * Can be called repeatedly; each call makes a new record from the values set so far, so
         * one builder can produce records that differ by a single field.
         */
        public DetectionFile build()
        {
            return new DetectionFile(this);
        }
    }
}
