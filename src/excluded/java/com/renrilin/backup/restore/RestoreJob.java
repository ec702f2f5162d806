/*
 * Describes one restore request: the user, source and target, the options that govern it, and the
 * progress counters; it is serializable. The files to restore are held as a list of restore
 * groups, each pairing a path set with a point in time. The top-level path list and the
 * duplicate-name flag are derived from these groups lazily, under the groups lock, and are not
 * serialized. Jobs are identified, ordered and hashed only by restoreId, and isAvailable combines
 * the completed flag with the resume time to decide whether the job may run now.
 */
package com.renrilin.backup.restore;

import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class RestoreJob implements Serializable, Comparable<RestoreJob> {

    /**
     * Inner, non-static class, so each group holds a reference to its enclosing job and that job
     * is serialized along with it.
     */
    public class RestoreGroup implements Serializable {
        public RestoreGroup(PathSet pathSet, long timestamp) {
            super();
            this.pathSet = pathSet;
            this.timestamp = timestamp;
        }

        public PathSet getPathSet() {
            return pathSet;
        }

        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RestoreGroup[");

            buffer.append("pathSet = ").append(pathSet);

            buffer.append(", timestamp = ").append(timestamp);

            buffer.append("]");

            return buffer.toString();
        }

        private static final long serialVersionUID = 3026851673905437012L;

        private final PathSet pathSet;
        private final long timestamp;
    }

    static final long serialVersionUID = -8783659350017400004L;

    private final long restoreId;
    private final int userId;
    private final long sourceId;
    private final long targetId;
    /**
     * The methods that add to, copy or derive from this list synchronize on it, and it also guards
     * the two lazy caches below.
     */
    private final LinkedList<RestoreGroup> groups = new LinkedList<RestoreGroup>();
    private String restorePath; // Path to restore files to
    private boolean overwrite = true;
    private boolean validate = true;
    private boolean allVersions;
    private FileId lastRestoreFileId;
    /**
     * -1 is the default and stays when no value is set; readObject also puts -1 into osGid before
     * reading the stream.
     */
    private long osUid = -1;
    private long osGid = -1;
    private boolean includeDeleted; // included deleted files or not during a restore job
    private long resumeTime; // time at which a paused restore job resumes
    private boolean completed;
    private boolean canceled;
    private boolean localRestore;
    private String dataPassword; // password to use to restore encrypted data
    /**
     * Built on the first call to getAllTopLevelPaths; being transient, it is null again after
     * deserialization and is rebuilt on demand.
     */
    private transient ArrayList<Path> allTopLevelPaths;
    /**
     * Boxed so that null can mean not yet computed; transient like the path cache.
     */
    private transient Boolean duplicateTopLevelNames;
    private int numFilesToRestore;
    private long numBytesToRestore;
    private int numFilesRestored;
    private long numBytesRestored;

    /**
     * Assigns a fresh id from UniqueId, and that id alone drives equality, hashing and ordering.
     */
    public RestoreJob(int userId, long sourceId, long targetId) {
        this(UniqueId.generateId(), userId, sourceId, targetId);
    }

    /**
     * Creates a restore job with the given id.
     *
     * @param restoreId
     * @param userId
     * @param sourceId
     * @param targetId
     */
    protected RestoreJob(long restoreId, int userId, long sourceId, long targetId) {
        this.userId = userId;
        this.restoreId = restoreId;
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public int getUserId() {
        return userId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    /**
     * The job is unavailable once completed or while the resume time lies in the future; completed
     * is checked first, so a completed job that is also paused reports completed. When b is
     * non-null a SKIP line with the reason, job id and target id is appended, the ids formatted
     * with the # pattern so no grouping separators appear.
     */
    public boolean isAvailable(StringBuilder b) {
        boolean available = true;
        String reason = null;

        if (isCompleted()) {
            reason = "completed";
            available = false;

        } else if (isPaused()) {
            reason = "paused";
            available = false;
        }

        if (!available && b != null) {
        	b.append(MessageFormat.format("    SKIP ({0}) - job={1,number,#}, target={2,number,#}\n", reason, getRestoreId(), getTargetId()));
        }

        return available;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public boolean isLocalRestore() {
        return localRestore;
    }

    public void setLocalRestore(boolean localRestore) {
        this.localRestore = localRestore;
    }

    /**
     * Adds under the groups lock; a result already cached by getAllTopLevelPaths or
     * hasDuplicateTopLevelPaths is not recomputed here.
     */
    public void addRestoreGroup(PathSet pathSet, long timestamp) {
        synchronized (groups) {
            groups.add(new RestoreGroup(pathSet, timestamp));
        }
    }

    /**
     * Appends the given groups in their list order under the same lock.
     */
    protected void addAllRestoreGroups(List<RestoreGroup> groups) {
        synchronized (this.groups) {
            this.groups.addAll(groups);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while other threads add
     * groups.
     */
    protected List<RestoreGroup> getRestoreGroups() {
        synchronized (groups) {
            return new ArrayList<RestoreGroup>(groups);
        }
    }

    /**
     * Concatenates each group's top-level paths in group order, keeping duplicates; the returned
     * list is the cached instance itself, not a copy.
     */
    public Collection<Path> getAllTopLevelPaths() {
        synchronized (groups) {
            if (allTopLevelPaths == null) {
                allTopLevelPaths = new ArrayList<Path>();
                for (RestoreGroup group : groups) {
                    allTopLevelPaths.addAll(group.getPathSet().getTopLevelPaths());
                }
            }
            return allTopLevelPaths;
        }
    }

    /**
     * Compares the count of distinct names with the path count: two paths whose getName both
     * return "x" give one name for two paths, so the result is true. Names are compared as strings
     * in a HashSet, so case matters.
     */
    public boolean hasDuplicateTopLevelPaths() {
        synchronized (groups) {
            if (duplicateTopLevelNames == null) {
                Collection<Path> paths = getAllTopLevelPaths();
                Set<String> s = new HashSet<String>(paths.size());
                for (Path p : paths)
                    s.add(p.getName());
                duplicateTopLevelNames = (s.size() != paths.size());
            }
            return duplicateTopLevelNames;
        }
    }

    public String getRestorePath() {
        return restorePath;
    }

    public void setRestorePath(String restorePath) {
        this.restorePath = restorePath;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public boolean isAllVersions() {
        return allVersions;
    }

    public void setAllVersions(boolean allVersions) {
        this.allVersions = allVersions;
    }

    public FileId getLastRestoreFileId() {
        return lastRestoreFileId;
    }

    public void setLastRestoreFileId(FileId lastRestoreFileId) {
        this.lastRestoreFileId = lastRestoreFileId;
    }

    public int getNumFilesToRestore() {
        return numFilesToRestore;
    }

    public void setNumFilesToRestore(int numFilesToRestore) {
        this.numFilesToRestore = numFilesToRestore;
    }

    public long getNumBytesToRestore() {
        return numBytesToRestore;
    }

    public int getNumFilesRestored() {
        return numFilesRestored;
    }

    public void setNumFilesRestored(int numFilesRestored) {
        this.numFilesRestored = numFilesRestored;
    }

    public long getNumBytesRestored() {
        return numBytesRestored;
    }

    public void setNumBytesRestored(long numBytesRestored) {
        this.numBytesRestored = numBytesRestored;
    }

    public void setNumBytesToRestore(long numBytesToRestore) {
        this.numBytesToRestore = numBytesToRestore;
    }

    public long getRestoreId() {
        return restoreId;
    }

    public long getOsUid() {
        return osUid;
    }

    public void setOsUid(long osUid) {
        this.osUid = osUid;
    }

    public long getOsGid() {
        return osGid;
    }

    public void setOsGid(long osGid) {
        this.osGid = osGid;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    /**
     * Paused exactly while resumeTime is later than the current time, as reported by
     * getRemainingResumeInMillis.
     */
    public boolean isPaused() {
        return getRemainingResumeInMillis() > 0;
    }

    /**
     * Clamps to zero once the resume time has passed: resumeTime 10000 at now 7500 gives 2500, and
     * at now 12000 gives 0.
     */
    public long getRemainingResumeInMillis() {
        long remaining = resumeTime - Time.getNowInMillis();
        return remaining > 0 ? remaining : 0;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    public void setDataPassword(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    @Override
    public int compareTo(RestoreJob o) {
        // Orders by restoreId ascending, comparing explicitly rather than subtracting, which could
        // overflow for long ids.
        return (restoreId < o.restoreId) ? -1 : ((restoreId == o.restoreId) ? 0 : 1);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its upper and lower halves; for example, id
        // 0x100000002 gives 3.
        return (int) (restoreId ^ (restoreId >>> 32));
    }

    /**
     * Equal to another job with the same restoreId, and also to a Long holding that id; all other
     * fields are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RestoreJob) {
            RestoreJob other = (RestoreJob) obj;
            return restoreId == other.restoreId;

        } else if (obj instanceof Long) {
            return restoreId == ((Long) obj).longValue();

        } else {
            return false;
        }
    }

    /**
     * Wraps the field dump from the protected toString overload with the class name and hash, then
     * appends the groups list.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        toString(b);
        b.append(", groups=").append(groups);
        b.append("]");

        return b.toString();
    }

    /**
     * Java serialization calls this when reading; the transient caches are left null and rebuilt
     * on first use.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Keeps -1 when the stream carries no osGid value
        osGid = -1L;
        in.defaultReadObject();
    }

    /**
     * Protected, so subclasses can extend the field dump; source and target are printed together
     * as sourceId:targetId.
     */
    protected void toString(StringBuilder b) {
        b.append(restoreId);
        b.append(", " + sourceId + ":" + targetId);
        b.append(", userId=").append(userId);
        b.append(", restorePath=").append(restorePath);
        b.append(", overwrite=").append(overwrite);
        b.append(", validate=").append(validate);
        b.append(", allVersions=").append(allVersions);
        b.append(", lastRestoreFileId=").append(lastRestoreFileId);
        b.append(", osUid=").append(osUid);
        b.append(", osGid = ").append(osGid);
        b.append(", includeDeleted=").append(includeDeleted);
        b.append(", resumeTime=").append(resumeTime);
        b.append(", completed=").append(completed);
        b.append(", canceled=").append(canceled);
        b.append(", localRestore=").append(localRestore);
        // Prints only whether a password is set, not the password itself.
        b.append(", dataPassword=").append(LangUtils.hasValue(dataPassword));
        b.append(", numFilesToRestore=").append(numFilesToRestore);
        b.append(", numBytesToRestore=").append(numBytesToRestore);
        b.append(", numFilesRestored=").append(numFilesRestored);
        b.append(", numBytesRestored=").append(numBytesRestored);
    }
}
