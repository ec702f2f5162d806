package com.renrilin.backup.restore;

import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.BackupSetId;
import com.renrilin.messaging.IMessageItem;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.utils.Formatter;

import java.io.Serializable;
import java.util.Date;
import java.util.Optional;

/**
 * When sending a backup query the {@link #getTargetId()} is typically the G.U.I.D. of a C42 Backup Server, but it does not have to be.
 * The {@link #getBackupId()} identifies the source and target archive, if the {@link #getSourceId()} is a C42 Backup Client then the 
 * {@link #getBackupSetId()} should be set to the server based backup set ID that is currently in progress. 
 * It should not be provided for local archives. 
 * The backup ID, file ID and includeDeleted may be used if {@link #getTimestamp()} is 0 (or less) and information about the contents 
 * of a previous backup is needed.  The timestamp indicates when the file versions must have been saved.  
 */
public class BackupQueryData implements Serializable, IMessageItem {
    /**
     * Fixed serialization ID. Keep it when fields change compatibly, or instances serialized with
     * this value no longer deserialize.
     */
    private static final long serialVersionUID = -4038104131497063355L;
    /**
     * A constant that specifies that the timestamp of a query is for the most recent version 
     * of a file that a client has stored for a given backup set.
     */
    public static final long MOST_RECENT_VERSION_TIMESTAMP = 0;
    
    /**
     * Defaults the deprecated constructors pass for the parameters they do not take.
     */
    static final Long DEFAULT_BACKUP_SET_ID = null;
    static final boolean DEFAULT_INCLUDE_DELETES = false;
    static final FileId DEFAULT_BATCH_LAST_FILE_ID = null;
    /**
     * Largest int, so queries built with the default ask for batches with no smaller size limit.
     */
    static final int DEFAULT_BATCH_SIZE = Integer.MAX_VALUE;
    static final boolean DEFAULT_INTERRUPT = false;

    private final long sourceId;
    private final long targetId;
    private final FileId fileId;
    private final Long backupSetId;
    private final long timestamp;
    private final boolean includeDeleted;
    private final FileId batchLastFileId;
    private final int batchSize;
    private final boolean interrupt;
    /**
     * Not final and not set by any constructor. It starts null (no error) and is the only field
     * changed after construction, through setErrorCode.
     */
    private BackupQueryErrorCode errorCode;

    /** @deprecated specify the backup set id instead - this will default to an ad hoc set on the target */
    @Deprecated
    public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted) {
        this(sourceId, targetId, fileId, DEFAULT_BACKUP_SET_ID, timestamp, includeDeleted, DEFAULT_BATCH_LAST_FILE_ID, 
                DEFAULT_BATCH_SIZE, DEFAULT_INTERRUPT);
    }
    /** @deprecated interrupt does not depend on the backup set id */
    @Deprecated
    public BackupQueryData(long sourceId, long targetId, FileId fileId, boolean interrupt) {
        // Asserts only run when assertions are enabled. Otherwise a false argument passes silently
        // and interrupt is still stored as true.
        assert interrupt : "Only use this constructor to interrupt an already running query job.";
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.backupSetId = null;
        this.fileId = fileId;
        // An interrupt carries no query parameters: timestamp 0, no batch, batch size 0 and no
        // backup set.
        this.timestamp = 0;
        this.includeDeleted = false;
        this.batchLastFileId = null;
        this.batchSize = 0;
        this.interrupt = true;
    }
    /** @deprecated specify the backup set id instead - this will default to an ad hoc set on the target */
    @Deprecated
    public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted,
            FileId batchLastFileId, int batchSize) {
        this(sourceId, targetId, fileId, DEFAULT_BACKUP_SET_ID, timestamp, includeDeleted, batchLastFileId, batchSize, 
                DEFAULT_INTERRUPT);
    }
    /** @deprecated use the key based contructor */
    @Deprecated
    public BackupQueryData(long sourceId, long targetId, FileId fileId, long timestamp, boolean includeDeleted,
            FileId batchLastFileId, int batchSize, Long backupSetId) {
        this(sourceId, targetId, fileId, backupSetId, timestamp, includeDeleted, batchLastFileId, 
                batchSize, DEFAULT_INTERRUPT);
    }    
    /** @deprecated specify the backup set id and use the builder instead */
    @Deprecated
    public BackupQueryData(long sourceId, long targetId, FileId fileId, FileId batchLastFileId) {
        // Timestamp 0 asks for the most recent version of each file.
        this(sourceId, targetId, fileId, DEFAULT_BACKUP_SET_ID, MOST_RECENT_VERSION_TIMESTAMP, DEFAULT_INCLUDE_DELETES, 
                batchLastFileId, DEFAULT_BATCH_SIZE, DEFAULT_INTERRUPT);
    }

    /**
     * Every constructor except the interrupt one delegates here. Values are stored as given, with
     * no null or range checks.
     */
    public BackupQueryData(long sourceId, long targetId, FileId fileId, Long backupSetId, long timestamp, boolean includeDeleted,
            FileId batchLastFileId, int batchSize, boolean interrupt) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.fileId = fileId;
        this.backupSetId = backupSetId;
        this.timestamp = timestamp;
        this.includeDeleted = includeDeleted;
        this.batchLastFileId = batchLastFileId;
        this.batchSize = batchSize;
        this.interrupt = interrupt;
    }
    /** the unique id of the source and target of the backup */
    public BackupId getBackupId() {
        return new BackupId(this.sourceId, this.targetId);
    }
    /** identifies the source of the backup */
    public long getSourceId() {
        return this.sourceId;
    }
    /** identifies the backup archive to query */
    public long getTargetId() {
        return this.targetId;
    }
    /** if the {@link #getSourceId()} identifies a C42 backup client then the backup set ID will be provided to be able to query the client */
    public Optional<BackupSetId> getBackupSetId() {
        return BackupSetId.ofNullable(this.backupSetId);
    }
    /** identifies the root of the portion of the archive to query - null indicates the root of the archive */
    public FileId getFileId() {
        return this.fileId;
    }
    /** if the timestamp is 0 or less then assume the caller wants to know about the most recent version */
    public long getTimestamp() {
        return this.timestamp;
    }
    /** indicates if deleted files should be considered when querying the archive */
    public boolean isIncludeDeleted() {
        return this.includeDeleted;
    }

    /**
     * Null indicates there is no error.  Okay to mutate this to allow implicit return values in parameters.
     */
    public BackupQueryErrorCode getErrorCode() {
        return this.errorCode;
    }
    public boolean hasError() {
        return this.errorCode != null;
    }
    /**
     * Okay to mutate this to allow implicit return values in parameters.
     */
    public void setErrorCode(BackupQueryErrorCode resultCode) {
        this.errorCode = resultCode;
    }
    public int getBatchSize() {
        return this.batchSize;
    }

    /** return the last file in the batch, null means start at the beginning */
    public FileId getBatchLastFileId() {
        return this.batchLastFileId;
    }

    public boolean isInterrupt() {
        return this.interrupt;
    }

    @Override
    public int getMessageItemSizeEstimate() {
        return 16
                + MessageSizeEstimator.sizeOf(this.sourceId)
                + MessageSizeEstimator.sizeOf(this.targetId)
                + MessageSizeEstimator.sizeOf(this.fileId)
                + MessageSizeEstimator.sizeOf(this.timestamp)
                + MessageSizeEstimator.sizeOf(this.includeDeleted)
                + MessageSizeEstimator.sizeOf(this.batchLastFileId)
                + MessageSizeEstimator.sizeOf(this.batchSize)
                + MessageSizeEstimator.sizeOf(this.interrupt)
                + MessageSizeEstimator.sizeOf(this.errorCode);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // backupSetId and errorCode take no part in hashCode or equals, so two queries that differ
        // only in them are equal. Leaving out the mutable errorCode keeps the hash stable while
        // the object sits in a hash-based collection.
        result = prime * result + ((this.batchLastFileId == null) ? 0 : this.batchLastFileId.hashCode());
        result = prime * result + this.batchSize;
        result = prime * result + ((this.fileId == null) ? 0 : this.fileId.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (this.includeDeleted ? 1231 : 1237);
        result = prime * result + (this.interrupt ? 1231 : 1237);
        // Folds the high 32 bits into the low ones, as Long.hashCode does.
        result = prime * result + (int) (this.sourceId ^ (this.sourceId >>> 32));
        result = prime * result + (int) (this.targetId ^ (this.targetId >>> 32));
        result = prime * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so a subclass instance never equals a BackupQueryData.
        if (getClass() != obj.getClass())
            return false;
        BackupQueryData other = (BackupQueryData) obj;
        if (this.batchLastFileId == null) {
            if (other.batchLastFileId != null)
                return false;
        } else if (!this.batchLastFileId.equals(other.batchLastFileId))
            return false;
        if (this.batchSize != other.batchSize)
            return false;
        if (this.fileId == null) {
            if (other.fileId != null)
                return false;
        } else if (!this.fileId.equals(other.fileId))
            return false;
        if (this.includeDeleted != other.includeDeleted)
            return false;
        if (this.interrupt != other.interrupt)
            return false;
        if (this.sourceId != other.sourceId)
            return false;
        if (this.targetId != other.targetId)
            return false;
        if (this.timestamp != other.timestamp)
            return false;
        return true;
    }
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append( "BackupQueryData[ ");
        buffer.append(getBackupId());
        buffer.append( ", fileId=").append(this.fileId);
        // Interrupt queries print only the backup id, file id, backup set and error, because their
        // query fields are fixed placeholders.
        if (!this.interrupt) {
            buffer.append( ", timestamp=").append(this.timestamp);
            // A timestamp of 0 means the most recent version, so today's date is shown. Any other
            // value, negative ones included, is formatted as a date.
            if (this.timestamp == 0) {
                buffer.append( ", date=").append(Formatter.getDateString( new Date() ));
            } else {
                buffer.append( ", date=").append(Formatter.getDateString( this.timestamp, "MM/dd/yy" ));
            }
            buffer.append(", includeDeleted=").append( this.includeDeleted );
            if (this.batchLastFileId!=null) buffer.append( ", batchLastFileId=").append(this.batchLastFileId);
            buffer.append( ", batchSize=").append(this.batchSize);
        } else {
            buffer.append(", interrupt");
        }
        if (this.backupSetId != null) buffer.append( ", backupSetId=" ).append( this.backupSetId );
        if (this.errorCode!=null) buffer.append( ", errorCode=" ).append( this.errorCode );
        buffer.append( " ]");
        return buffer.toString();
    }
    /**
     * Create a builder for the query using the required query identifying parameters.
     * @param sourceId guid of either a C42 backup client or a C42 backup server
     * @param targetId guid of a C42 backup server
     * @param fileId required if interrupt if false.  null indicates the root of the archive, files will be 
     * returned in batches
     * @return the BackupQueryData builder
     */
    public static BackupQueryDataBuilder builder(long sourceId, long targetId, FileId fileId) {
        // Per the deprecation notes, the builder replaces the older constructors. Only the three
        // identifying values are given here.
        return new BackupQueryDataBuilder(sourceId, targetId, fileId);
    }
}
