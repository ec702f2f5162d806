package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;
import com.renrilin.utils.Formatter;

import java.io.Serializable;
import java.util.Date;

/**
 * Holds the immutable parameters of one query against a backup.
 */
public class BackupQueryData implements Serializable {

    /** The source to query */
    private final long sourceId;

    /** The target to query */
    private final long targetId;

    /** The file or folder that was selected for query */
    private final FileId fileId;

    /** The point in time to query; 0 means now */
    private final long timestamp;

    /** Flag to lookup deleted files and folders **/
    private final boolean includeDeleted;

    /**
     *
     * @param sourceId The source to query
     * @param targetId The target to query
     * @param fileId The file or folder that was selected for query
     * @param timestamp The point in time to query; 0 means now
     * @param includeDeleted include deleted files and folders too
     */
    public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.fileId = fileId;
        this.timestamp = timestamp;
        this.includeDeleted = includeDeleted;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public FileId getFileId() {
        return fileId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("BackupQueryData[");

        buffer.append("sourceId = ").append(sourceId);

        buffer.append(", targetId = ").append(targetId);

        buffer.append(", fileId = ").append(fileId);

        buffer.append(", timestamp = ").append(timestamp);
        // A timestamp of 0 means "now", so the current date is printed rather than the epoch date
        // a literal 0 would give.
        if (timestamp == 0)
            buffer.append(", date = ").append(Formatter.getDateString(new Date()));
        else
            buffer.append(", date = ").append(Formatter.getDateString(timestamp, "MM/dd/yy"));

        buffer.append(", includeDeleted = ").append(includeDeleted);

        buffer.append("]");

        return buffer.toString();
    }

    /**
     * Keep this value fixed. Changing it makes previously serialized instances fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = -4038104131497063355L;
}
