/*
 * Holds one report row for a file version and builds it through a mutable builder. Callers get a
 * builder from newBuilder, set the fields they know (SecureFileVersion.populateReportEntry fills
 * the file id, the path and the version's fields), then call build, which copies every builder
 * field into the immutable entry. toString prints the row as a comma-separated line. Fields that
 * were never set keep Java defaults: zero for the numbers and null for the strings.
 */
package com.renrilin.backup.manifest;

/**
 * One line of a file manifest report: a version of a file and where its history stands in the history file.
 */
public final class FMFReportEntry {

    private final String fileId;
    private final String path;
    private final long timestamp;
    private final long sourceLastModified;
    private final long sourceLength;
    private final String sourceChecksum;
    private final byte fileType;
    private final long fhPosition;
    private final int fhLen;

    /**
     * Copies the builder's values, so setter calls made on the builder after build do not change
     * an entry already built.
     */
    private FMFReportEntry(FMFReportEntryBuilder b) {
        this.fileId = b.fileId;
        this.path = b.path;
        this.timestamp = b.timestamp;
        this.sourceLastModified = b.sourceLastModified;
        this.sourceLength = b.sourceLength;
        this.sourceChecksum = b.sourceChecksum;
        this.fileType = b.fileType;
        this.fhPosition = b.fhPosition;
        this.fhLen = b.fhLen;
    }

    public static FMFReportEntryBuilder newBuilder() {
        return new FMFReportEntryBuilder();
    }

    @Override
    public String toString() {
        // Fields are joined in declaration order with no quoting, so a null string prints as the
        // text null.
        return fileId + "," + path + "," + timestamp + "," + sourceLastModified + "," + sourceLength + "," + sourceChecksum + "," + fileType + ","
                + fhPosition + "," + fhLen;
    }

    /**
     * The builder is not synchronized. Each setter returns the builder so calls chain, and one
     * builder can build several entries.
     */
    public static final class FMFReportEntryBuilder {
        private String fileId;
        private String path;
        private long timestamp;
        private long sourceLastModified;
        private long sourceLength;
        private String sourceChecksum;
        private byte fileType;
        private long fhPosition;
        private int fhLen;

        public FMFReportEntryBuilder setFileId(String fileId) {
            this.fileId = fileId;
            return this;
        }

        public FMFReportEntryBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        public FMFReportEntryBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public FMFReportEntryBuilder setSourceLastModified(long sourceLastModified) {
            this.sourceLastModified = sourceLastModified;
            return this;
        }

        public FMFReportEntryBuilder setSourceLength(long sourceLength) {
            this.sourceLength = sourceLength;
            return this;
        }

        public FMFReportEntryBuilder setSourceChecksum(String sourceChecksum) {
            this.sourceChecksum = sourceChecksum;
            return this;
        }

        public FMFReportEntryBuilder setFileType(byte fileType) {
            this.fileType = fileType;
            return this;
        }

        public FMFReportEntryBuilder setFhPosition(long fhPosition) {
            this.fhPosition = fhPosition;
            return this;
        }

        public FMFReportEntryBuilder setFhLen(int fhLen) {
            this.fhLen = fhLen;
            return this;
        }

        /**
         * Each call makes a new entry from the builder's values at that moment.
         */
        public FMFReportEntry build() {
            return new FMFReportEntry(this);
        }
    }
}
