/*
 * Reply to a status request for an archive search job. It carries the query data, the request's
 * MessageRequestGuid, a FileVersionSet named stats, the job status and an error, all from the
 * constructor. Only the error is wrapped on the way out, as an Optional, so callers test for its
 * presence rather than comparing with null.
 */
package com.renrilin.backup.event.query.search;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.query.ABackupQueryEvent;
import com.renrilin.backup.manifest.FileVersionSet;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.protos.shared.v3.ArchiveSearchStructure;

import java.util.Optional;

public class GetSearchArchiveJobEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = 4479938107268665572L;

    private final MessageRequestGuid messageRequestGuid;
    private final FileVersionSet stats;
    private final ArchiveSearchStructure.SearchArchiveJobStatus status;
    private final ArchiveSearchStructure.ArchiveSearchJobErrors error;

    public GetSearchArchiveJobEvent(final IBackupEntity source, final BackupQueryData backupQueryData,
        final MessageRequestGuid messageRequestGuid, final FileVersionSet stats,
        final ArchiveSearchStructure.SearchArchiveJobStatus status,
        final ArchiveSearchStructure.ArchiveSearchJobErrors error) {
        super(source, backupQueryData);
        this.stats = stats;
        this.status = status;
        this.messageRequestGuid = messageRequestGuid;
        this.error = error;
    }


    public FileVersionSet getStats() {
        return stats;
    }

    public ArchiveSearchStructure.SearchArchiveJobStatus getStatus() {
        return status;
    }

    public MessageRequestGuid getMessageRequestGuid() {
        return messageRequestGuid;
    }

    /**
     * Optional.ofNullable turns a null error into Optional.empty(), so isPresent() is false when
     * the constructor got null and true otherwise.
     */
    public Optional<ArchiveSearchStructure.ArchiveSearchJobErrors> getError() {
        return Optional.ofNullable(error);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("GetSearchArchiveJobEvent[");
        builder.append("ABackupQueryEvent[").append(super.toString()).append("]");
        builder.append(", messageRequestGuid=").append(messageRequestGuid);
        // Only the guid follows a comma; the later fields follow a single space, e.g.
        // messageRequestGuid=g stats=s status=x error=null, and a null error prints as null.
        builder.append(" stats=").append(stats);
        builder.append(" status=").append(status);
        builder.append(" error=").append(error);
        builder.append("]");
        return builder.toString();
    }
}
