/*
 * Extends a restore job with a list of secure restore groups. Each group holds a timestamp, the
 * top-level file ids, and two sets of file ids split by whether their path was marked selected.
 * Groups arrive in two ways: converted from the plain job's restore groups when wrap copies a job,
 * or added one at a time through addSecureRestoreGroup. The add, read and lookup methods lock on
 * the list itself, and reads hand out a copied list. isSelectedInAnotherGroup answers across every
 * group not flagged in progress, and protobuf conversion goes through the legacy SecureRestoreJob
 * message type.
 */
package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class extends RestoreJob and keeps, per restore group, the selected and not-selected file ids.
 */
public class SecureRestoreJob extends RestoreJob implements IProtobufSerializable {

    /** Ensure you keep this regenerated if you alter this class */
    private static final long serialVersionUID = 6685471225470297291L;

    private static final Logger log = LoggerFactory.getLogger(SecureRestoreJob.class);

    /**
     * Backup sets, selected/not-selected file ids.
     */
    private final LinkedList<SecureRestoreGroup> groups;

    /**
     * Returns the argument unchanged when it is already a SecureRestoreJob, so wrapping twice
     * never builds a second wrapper. Otherwise a new job is made with the same restore, user,
     * source and target ids, and the inherited copy brings over the rest of its state.
     */
    public static SecureRestoreJob wrap(RestoreJob job) {
        if (job instanceof SecureRestoreJob) {
            return (SecureRestoreJob) job;
        }

        final SecureRestoreJob srj = new SecureRestoreJob(job);
        srj.copy(job);
        return srj;
    }

    public SecureRestoreJob(long restoreId, int userId, long sourceId, long targetId) {
        super(restoreId, userId, sourceId, targetId);
        groups = new LinkedList<>();
    }

    private SecureRestoreJob(RestoreJob job) {
        super(job.getRestoreId(), job.getUserId(), job.getSourceId(), job.getTargetId());
        groups = new LinkedList<>();
    }

    @Override
    protected void copyRestoreGroups(RestoreJob job) {
        // Each plain group is converted into a SecureRestoreGroup and appended in source order.
        // The plain groups themselves go to the superclass only for local restores.
        List<RestoreJob.RestoreGroup> restoreGroups = job.getRestoreGroups();
        for (var restoreGroup : restoreGroups) {
            groups.add(new SecureRestoreGroup(restoreGroup));
        }

        if (isLocalRestore()) {
            // Local restores also keep the plain restore groups.
            super.addAllRestoreGroups(restoreGroups);
        }
    }

    public void addSecureRestoreGroup(
            long timestamp,
            List<FileId> topLevelFileIds,
            Set<FileId> selected,
            Set<FileId> notSelected) {
        // The same lock on the list guards getSecureRestoreGroups and isSelectedInAnotherGroup.
        // The given list and sets are stored as passed, not copied, so later changes by the caller
        // show through the group's getters.
        synchronized (groups) {
            groups.add(new SecureRestoreGroup(timestamp, topLevelFileIds, selected, notSelected));
        }
    }

    public List<SecureRestoreGroup> getSecureRestoreGroups() {
        synchronized (groups) {
            // Returns a new ArrayList snapshot taken under the lock, so callers can iterate
            // without holding it; the group objects inside are the same instances.
            return new ArrayList<>(groups);
        }
    }

    /**
     * Scans groups in insertion order, skipping any flagged by setInProgress, and returns true at
     * the first one whose selected set holds the id. With no groups, or none eligible, the answer
     * is false. Ids in a group's not-selected set do not count.
     */
    public boolean isSelectedInAnotherGroup(FileId fileId) {
        synchronized (groups) {
            for (var group : groups) {
                if (group.isInProgress()) {
                    continue;
                }
                if (group.isSelected(fileId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A non-static inner class, so each group keeps a reference to its enclosing job.
     */
    public class SecureRestoreGroup implements Serializable {

        /** Ensure you keep this regenerated if you alter this class */
        private static final long serialVersionUID = -6151552857676404746L;

        /**
         * The top level files/folders of this group.
         */
        private final List<FileId> topLevelFileIds;

        /** The timestamp of this set of selections */
        private final long timestamp;

        /**
         * Paths set as selected.
         */
        private final Set<FileId> selected;

        /**
         * Paths set as not selected.
         */
        private final Set<FileId> notSelected;

        /**
         * Starts false and can only be set to true by setInProgress; nothing in this class clears
         * it.
         */
        private boolean inProgress;

        private SecureRestoreGroup(
                long timestamp, List<FileId> topLevelFileIds, Set<FileId> selected, Set<FileId> notSelected) {
            this.timestamp = timestamp;
            this.topLevelFileIds = topLevelFileIds;
            this.selected = selected;
            this.notSelected = notSelected;
        }

        /**
         * Builds the group from a plain restore group. The top-level ids come from the path set's
         * selected file ids, and each path in the set is sorted into selected or notSelected by
         * its own selected flag.
         */
        SecureRestoreGroup(RestoreJob.RestoreGroup group) {
            this.timestamp = group.getTimestamp();
            final PathSet pathSet = group.getPathSet();
            topLevelFileIds = pathSet.getAllSelectedFileIds();
            selected = new HashSet<>();
            notSelected = new HashSet<>();
            Collection<Path> allPaths = pathSet.getAllPaths();
            for (var path : allPaths) {
                if (path.isSelected()) {
                    selected.add(path.getFileId());
                } else {
                    notSelected.add(path.getFileId());
                }
            }
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<FileId> getTopLevelFileIds() {
            return topLevelFileIds;
        }

        public Set<FileId> getSelected() {
            return selected;
        }

        public Set<FileId> getNotSelected() {
            return notSelected;
        }

        public boolean isInProgress() {
            return inProgress;
        }

        public void setInProgress() {
            inProgress = true;
        }

        boolean isSelected(FileId fileId) {
            return selected.contains(fileId);
        }

        public boolean isNotSelected(FileId fileId) {
            return notSelected.contains(fileId);
        }

        @Override
        public String toString() {
            // Prints only the top-level ids and the timestamp; the selected and not-selected sets
            // are left out.
            var buffer = new StringBuffer();
            buffer.append("SecureRestoreGroup[");
            buffer.append("topLevelFileIds = ").append(topLevelFileIds);
            buffer.append(", timestamp = ").append(timestamp);
            buffer.append("]");
            return buffer.toString();
        }
    }

    @Override
    protected Map<String, Object> getToStringFields() {
        var ret = super.getToStringFields();
        // Overwrites any restorePath entry from the superclass with a fixed mask, so the path does
        // not appear in text built from these fields.
        ret.put("restorePath", "******");
        ret.put("groups", groups);
        return ret;
    }

    public void fromProtobuf(Message message) throws ProtoException {
        // Rejects a null message, or one of any other type, with a ProtoException naming this
        // class.
        if (null == message || !(message instanceof LegacyStructure.SecureRestoreJob)) {
            throw new ProtoException(
                    "Could not deserialize "
                            + getClass().getName()
                            + ". The incoming protobuf message is invalid.");
        }
    }

    public Message toProtobuf() {
        // The built message carries this job's restore id; the assert runs only when assertions
        // are enabled.
        var builder = LegacyStructure.SecureRestoreJob.newBuilder();
        builder.setRestoreId(getRestoreId());

        assert builder.isInitialized();
        return builder.build();
    }
}
