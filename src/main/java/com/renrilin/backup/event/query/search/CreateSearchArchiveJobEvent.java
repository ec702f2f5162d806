/*
 * Reply to a request to create an archive search job. It carries the query data, the
 * MessageRequestGuid of the request, the JobId and an ArchiveSearchJobErrors value from the shared
 * protobuf structure. Every field is final and returned unchanged by a plain getter.
 */
package com.renrilin.backup.event.query.search;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.query.ABackupQueryEvent;
import com.renrilin.backup.jobmanager.JobId;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.protos.shared.v3.ArchiveSearchStructure;

public class CreateSearchArchiveJobEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = -1085676829690198287L;

    private final MessageRequestGuid messageRequestGuid;
    private final JobId jobId;
    /**
     * getError returns this value as it was passed, so a null given to the constructor reaches
     * callers as null; GetSearchArchiveJobEvent instead wraps its error in an Optional.
     */
    private final ArchiveSearchStructure.ArchiveSearchJobErrors error;

    public CreateSearchArchiveJobEvent(final IBackupEntity source, final BackupQueryData backupQueryData,
        final MessageRequestGuid messageRequestGuid, final JobId jobId,
        final ArchiveSearchStructure.ArchiveSearchJobErrors error) {
        super(source, backupQueryData);
        this.jobId = jobId;
        this.messageRequestGuid = messageRequestGuid;
        this.error = error;
    }

    public MessageRequestGuid getMessageRequestGuid() {
        return messageRequestGuid;
    }

    public JobId getJobId() {
        return jobId;
    }


    public ArchiveSearchStructure.ArchiveSearchJobErrors getError() {
        return error;
    }

    @Override
    public String toString() {
        // Builds CreateSearchArchiveJobEvent[<base text>, messageRequestGuid=..., jobId=...,
        // error=...]; StringBuilder.append writes any null field as the word null.
        final StringBuilder builder = new StringBuilder();
        builder.append("CreateSearchArchiveJobEvent[");
        builder.append("ABackupQueryEvent[").append(super.toString()).append("]");
        builder.append(", messageRequestGuid=").append(messageRequestGuid);
        builder.append(", jobId=").append(jobId);
        builder.append(", error=").append(error);
        builder.append("]");
        return builder.toString();
    }
}
