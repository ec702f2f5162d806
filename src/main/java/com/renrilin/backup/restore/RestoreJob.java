/*
 * Models one restore request as a serializable message item. It holds an id with user, source and
 * target, an ordered list of restore groups that each pair a PathSet with a timestamp, and the
 * job's options, progress counters, pause and completion state and raw data key. Most access to
 * the group list synchronizes on the list itself, and the top-level path list and duplicate-name
 * flag derived from it are computed once and kept in transient fields. A plan uid, once set, is
 * pushed into the paths of groups already present and of groups later added through
 * addRestoreGroup. Equality, ordering and hashing rest only on restoreId, and copy pulls options,
 * state and groups from another job into this one.
 */
package com.renrilin.backup.restore;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKey;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.archive.key.IArchiveKeyFactory;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.keys.PlanUid;
import com.renrilin.messaging.IMessageItem;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.stats.InstrumentationStats;
import com.renrilin.utils.Time;
import com.renrilin.utils.UniqueId;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Represents a job with a set of paths all originating from the backup source identified by {@link #getSourceId()} and
 * restored from the target identified by {@link #getTargetId()}. Paths to be restored must all originate from a single
 * backup plan ({@link com.renrilin.keys.PlanUid}).
 */
public class RestoreJob implements Serializable, Comparable<RestoreJob>, IMessageItem {
    static final long serialVersionUID = -8783659350017400004L;
    /**
     * Milliseconds that setErrorDelay adds to the current time; 3600000 ms is one hour.
     */
    private static final long ERROR_DELAY = 3600000L;

    /**
     * Unique job id; equals, compareTo and hashCode depend only on it, so a job in a hashed or
     * sorted collection must keep the same id while it is there.
     */
    private long restoreId;
    private int userId;
    private long sourceId;
    private long targetId;
    /**
     * Groups kept in insertion order; code that guards the list locks on this list object, not on
     * the job.
     */
    private LinkedList<RestoreGroup> groups = new LinkedList<RestoreGroup>();
    /**
     * Destination directory; null means restore to the original location, as isOriginalLocation
     * reports.
     */
    private String restorePath;
    private boolean overwrite = true;
    private boolean validate = true;
    private boolean allVersions;
    @Deprecated
    private PlanUid lastRestorePlanUid;
    private FileId lastRestoreFileId;
    /**
     * Both start at -1 rather than the 0 a long field would otherwise hold.
     */
    private long osUid = -1;
    private long osGid = -1;
    private boolean useOsUids;
    private boolean includeDeleted;
    private boolean restoreFullPath = false;
    /**
     * Epoch milliseconds before which the job counts as paused; the default 0 means not paused,
     * since any current time is later.
     */
    private long resumeTime;
    private boolean completed;
    /**
     * Assigned only by setCompleted; null whenever the job is not completed.
     */
    private Long completedTimeInMillis;
    private boolean canceled;
    private boolean localRestore;
    /** The user whose restore tool writes the files; null when the service writes them itself. */
    private String userName;
    @Deprecated
    private String dataPassword;
    /**
     * Transient caches built on first use by getAllTopLevelPaths and hasDuplicateTopLevelPaths;
     * after deserialization they start out null and are rebuilt on the next call.
     */
    private transient ArrayList<Path> allTopLevelPaths;
    private transient Boolean duplicateTopLevelNames;
    private int problemCount;
    private int failedChecksumCount;
    private long sessionTimestamp;
    private PushRestorePacket pushRestorePacket;
    /**
     * Raw key bytes from setDataKey; they serialize with the job, while the cipher wrapper built
     * from them in ciphers is transient and rebuilt lazily.
     */
    private byte[] privateKey;
    private transient BackupCiphers ciphers;
    private InstrumentationStats instrumentationStats;
    /**
     * Assigned only through setPlanUid; once non-null it can only be set again to an equal value,
     * and getPlanUid exposes null as an empty Optional.
     */
    private PlanUid planUid;
    private long sessionId;
    private int numFilesToRestore;
    private long numBytesToRestore;
    private int numFilesRestored;
    private long numBytesRestored;

    private long acceptingGuid;
    private long nodeGuid;
    private RestoreType restoreType;
    private RestoreSubType clientRestoreSubType = RestoreSubType.STANDARD;
    private Long holdUid;
    /**
     * Stored as the strategy's int id; getFileRestoreStrategy maps it back through
     * FileRestoreStrategy.fromId on each call.
     */
    private int fileRestoreStrategyId = FileRestoreStrategy.DEFAULT.getId();
    private FilePermissionsRestoreStrategy filePermissionsRestoreStrategy = FilePermissionsRestoreStrategy.ORIGINAL;

    public RestoreJob(int userId, BackupId backupId) {
        this(userId, backupId.getSourceGuid(), backupId.getTargetGuid());
    }

    public RestoreJob(int userId, long sourceId, long targetId) {
        // A new job receives a freshly generated id from UniqueId.
        this(UniqueId.generateId(), userId, sourceId, targetId);
    }

    /**
     * Only identity fields and a new InstrumentationStats are set here; every option keeps its
     * field initializer until a setter or copy changes it.
     */
    public RestoreJob(long restoreId, int userId, long sourceId, long targetId) {
        this.userId = userId;
        this.restoreId = restoreId;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.instrumentationStats = new InstrumentationStats();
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

    protected void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    /**
     * Builds a new BackupId from the current source and target on each call, so it reflects a
     * later setTargetId.
     */
    public BackupId getBackupId() {
        return new BackupId(sourceId, targetId);
    }

    public boolean isAvailable(StringBuilder b) {
        String reason = null;
        boolean available = true;
        // Completed is tested before paused, so a job that is both reports completed; when
        // unavailable and b is non-null, one SKIP line with the reason, job id and target is
        // appended.
        if (isCompleted()) {
            reason = "completed";
            available = false;
        } else if (isPaused()) {
            reason = "paused";
            available = false;
        }
        if (!available && b != null) {
            b.append(MessageFormat.format("    SKIP ({0}) - job={1,number,#}, target={2,number,#}\n", reason, getRestoreId(),
                    getTargetId()));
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /** A job for a user is restored through that user's restore tool. */
    public boolean isUsingRestoreTool() {
        return userName != null;
    }

    /**
     * Groups added before a plan uid exists receive it when setPlanUid runs, so in either call
     * order their paths end up carrying the same uid.
     */
    public void addRestoreGroup(PathSet pathSet, long timestamp) {
        // Ensure this PathSet matches the plan uid found on any other groups
        if (planUid != null) {
            pathSet.setPlanUidInPaths(planUid);
        }

        synchronized (groups) {
            this.groups.add(new RestoreGroup(pathSet, timestamp));
        }
    }

    /**
     * Gives every group that has no timestamp the newest possible one.
     */
    public void ensureAllGroupsHaveTimestamp() {
        synchronized (groups) {
            for (RestoreGroup group : groups) {
                // A timestamp of 0 counts as unset and becomes Long.MAX_VALUE through
                // setMaxTimestamp; nonzero timestamps are left unchanged.
                if (group.getTimestamp() == 0) {
                    group.setMaxTimestamp();
                }
            }
        }
    }

    /**
     * Adds the groups as given, without stamping the plan uid into their paths as addRestoreGroup
     * does.
     */
    protected void addAllRestoreGroups(List<RestoreGroup> groups) {
        synchronized (this.groups) {
            this.groups.addAll(groups);
        }
    }

    public List<RestoreGroup> getRestoreGroups() {
        synchronized (groups) {
            // Returns a snapshot copy taken under the lock, so callers can iterate it while other
            // threads add groups.
            return new ArrayList<RestoreGroup>(groups);
        }
    }

    public Collection<Path> getAllTopLevelPaths() {
        synchronized (groups) {
            // Built on the first call from each group's top-level selected paths, in group order;
            // later calls return that same list.
            if (allTopLevelPaths == null) {
                allTopLevelPaths = new ArrayList<Path>();
                for (RestoreGroup group : groups) {
                    allTopLevelPaths.addAll(group.getPathSet().getTopLevelSelectedPaths());
                }
            }
            return allTopLevelPaths;
        }
    }

    public boolean hasDuplicateTopLevelPaths() {
        synchronized (groups) {
            if (duplicateTopLevelNames == null) {
                // Only getName values are compared, not whole Path objects: names a, b, a yield a
                // set of size 2 against 3 paths, so the result is true.
                Collection<Path> paths = getAllTopLevelPaths();
                Set<String> s = new HashSet<String>(paths.size());

                for (Path p : paths) {
                    s.add(p.getName());
                }

                duplicateTopLevelNames = s.size() != paths.size();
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

    // true if restoring back to original location.
    public boolean isOriginalLocation() {
        return restorePath == null;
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

    public Optional<PlanUid> getPlanUid() {
        return Optional.ofNullable(this.planUid);
    }

    /**
     * Does nothing for an empty Optional, so an empty value never clears the uid or reaches the
     * checks in setPlanUid.
     */
    public void setPlanUidIfPresent(Optional<PlanUid> maybePlanUid) {
        if (maybePlanUid.isPresent()) {
            setPlanUid(maybePlanUid.get());
        }
    }

    public void setPlanUid(PlanUid planUid) {
        // Null fails checkNotNull with a NullPointerException; a different uid fails checkArgument
        // with an IllegalArgumentException, while an equal uid passes and is applied to the groups
        // again.
        Preconditions.checkNotNull(planUid, "PlanUid required");
        Preconditions.checkArgument(this.planUid == null || this.planUid.equals(planUid), "Cannot change PlanUid from "
                + this.planUid + " to " + planUid);

        // Set the plan uid on this bean and all paths therein
        this.planUid = planUid;
        synchronized (this.groups) {
            for (RestoreGroup group : this.groups) {
                group.setPlanUid(planUid);
            }
        }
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

    /**
     * Replaces the id, which changes equals, hashCode and ordering, so call it before the job
     * enters any hashed or sorted collection.
     */
    public void generateRestoreId() {
        this.restoreId = UniqueId.generateId();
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

    public boolean isUseOsUids() {
        return useOsUids;
    }

    public void setUseOsUids(boolean useOsUids) {
        this.useOsUids = useOsUids;
    }

    public boolean isIncludeDeleted() {
        return includeDeleted;
    }

    public void setIncludeDeleted(boolean includeDeleted) {
        this.includeDeleted = includeDeleted;
    }

    public boolean isRestoreFullPath() {
        return restoreFullPath;
    }

    public void setRestoreFullPath(boolean restoreFullPath) {
        this.restoreFullPath = restoreFullPath;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public void setErrorDelay() {
        // Pauses the job for ERROR_DELAY from now; isPaused, and with it isAvailable, report the
        // job unavailable until that time has passed.
        setResumeTime(System.currentTimeMillis() + ERROR_DELAY);
    }

    public boolean isPaused() {
        return getRemainingResumeInMillis() > 0;
    }

    /**
     * @return how long we should wait before restarting in millis
     */
    public long getRemainingResumeInMillis() {
        // Clamped at zero: with resumeTime 10000 and now 7000 the result is 3000; at now 12000 the
        // raw -2000 becomes 0 and isPaused is false.
        long remainingTime = resumeTime - Time.getNowInMillis();
        return (remainingTime > 0) ? remainingTime : 0;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Long getCompletedTimeInMillis() {
        return completedTimeInMillis;
    }

    /**
     * Counts and completion time are recorded only when completed is true; passing false clears
     * the time but leaves earlier problem and checksum counts in place.
     */
    public void setCompleted(boolean completed, int problems, int failedChecksum) {
        this.completed = completed;

        if (completed) {
            this.completedTimeInMillis = Time.getNowInMillis();

            this.problemCount = problems;
            this.failedChecksumCount = failedChecksum;
        } else {
            this.completedTimeInMillis = null;
        }

    }

    public int getProblemCount() {
        return problemCount;
    }

    public int getFailedChecksumCount() {
        return failedChecksumCount;
    }

    @Deprecated
    public String getDataPassword() {
        return dataPassword;
    }

    @Deprecated
    public void setDataPassword(String dataPassword) {
        this.dataPassword = dataPassword;
    }

    public long getSessionTimestamp() {
        return sessionTimestamp;
    }

    public void setSessionTimestamp(long sessionTimestamp) {
        this.sessionTimestamp = sessionTimestamp;
    }

    public PushRestorePacket getPushRestorePacket() {
        return pushRestorePacket;
    }

    public void setPushRestorePacket(PushRestorePacket preRequest) {
        this.pushRestorePacket = preRequest;
    }

    public boolean hasDataKey() {
        return this.privateKey != null;
    }

    public void setDataKey(IArchiveKey key) {
        // Keeps only the key's raw bytes, which getBackupCiphers turns back into a key through the
        // V1 factory.
        this.privateKey = key.getRawKey();
    }

    public BackupCiphers getBackupCiphers() {
        // Built once from privateKey through the V1 archive key factory and then cached; because
        // ciphers is transient, a deserialized job rebuilds it on its first call. It expects
        // setDataKey to have supplied the key bytes first.
        if (ciphers == null) {
            IArchiveKeyAbstractFactory abstractFactory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
            IArchiveKeyFactory factory = abstractFactory.createArchiveKeyFactory();
            this.ciphers = new BackupCiphers(factory.createWithoutMetadata(privateKey));
        }

        return this.ciphers;
    }

    public RestoreType getRestoreType() {
        return this.restoreType;
    }

    public void setRestoreType(RestoreType type) {
        this.restoreType = type;
    }

    public RestoreSubType getClientRestoreSubType() {
        return this.clientRestoreSubType;
    }

    public long getAcceptingGuid() {
        return acceptingGuid;
    }

    public void setAcceptingGuid(long acceptingGuid) {
        this.acceptingGuid = acceptingGuid;
    }

    /**
     * My GUID
     */
    public long getNodeGuid() {
        return nodeGuid;
    }

    public void setNodeGuid(long nodeGuid) {
        this.nodeGuid = nodeGuid;
    }

    public Long getHoldUid() {
        return this.holdUid;
    }

    public void setHoldUid(Long holdUid) {
        this.holdUid = holdUid;
    }

    public void setInstrumentationStats(InstrumentationStats instrumentationStats) {
        this.instrumentationStats = instrumentationStats;
    }

    public Optional<FileRestoreStrategy> getFileRestoreStrategy() {
        return FileRestoreStrategy.fromId(getFileRestoreStrategyId());
    }

    public int getFileRestoreStrategyId() {
        return this.fileRestoreStrategyId;
    }

    public void setFileRestoreStrategy(FileRestoreStrategy fileRestoreStrategy) {
        setFileRestoreStrategyId(fileRestoreStrategy.getId());
    }

    public void setFileRestoreStrategyId(int fileRestoreStrategyId) {
        this.fileRestoreStrategyId = fileRestoreStrategyId;
    }

    public FilePermissionsRestoreStrategy getFilePermissionsRestoreStrategy() {
        return filePermissionsRestoreStrategy;
    }

    public void setFilePermissionsRestoreStrategy(FilePermissionsRestoreStrategy filePermissionsRestoreStrategy) {
        this.filePermissionsRestoreStrategy = filePermissionsRestoreStrategy;
    }

    /**
     * The fields of toString that a subclass may show otherwise: the restore path and the groups.
     */
    protected Map<String, Object> getToStringFields() {
        // The LinkedHashMap keeps insertion order, and toString reads the two entries by key, so
        // an override must keep the keys restorePath and groups.
        final Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("restorePath", restorePath);
        fields.put("groups", groups);
        return fields;
    }

    // ------------------------------------------------------------------
    // Define order based on restoreId.
    // ------------------------------------------------------------------
    public int compareTo(RestoreJob o) {
        long thisVal = this.restoreId;
        long anotherVal = o.restoreId;
        // Compares instead of subtracting, since thisVal - anotherVal can overflow, for example
        // Long.MIN_VALUE against 1.
        return (thisVal < anotherVal ? -1 : (thisVal == anotherVal ? 0 : 1));
    }

    public int hashCode() {
        // Folds the high 32 bits into the low ones: restoreId 0x100000002 gives 0x100000002 ^ 0x1
        // = 0x100000003, whose int cast is 3.
        return (int) (restoreId ^ (restoreId >>> 32));
    }

    protected void copy(RestoreJob copy) {
        // Copies options, counters and state from the given job into this one; restoreId, userId,
        // sourceId and targetId are not copied and keep their constructed values.
        setRestorePath(copy.getRestorePath());
        setOverwrite(copy.isOverwrite());
        setValidate(copy.isValidate());
        setAllVersions(copy.isAllVersions());
        setLastRestoreFileId(copy.getLastRestoreFileId());
        setIncludeDeleted(copy.isIncludeDeleted());
        setRestoreFullPath(copy.isRestoreFullPath());
        setOsUid(copy.getOsUid());
        setOsGid(copy.getOsGid());
        setUseOsUids(copy.isUseOsUids());
        setCompleted(copy.isCompleted(), copy.getProblemCount(), copy.getFailedChecksumCount());
        setResumeTime(copy.getResumeTime());
        setCanceled(copy.isCanceled());
        setLocalRestore(copy.isLocalRestore());
        setUserName(copy.getUserName());
        setNumFilesToRestore(copy.getNumFilesToRestore());
        setNumBytesToRestore(copy.getNumBytesToRestore());
        setNumFilesRestored(copy.getNumFilesRestored());
        setNumBytesRestored(copy.getNumBytesRestored());
        setSessionTimestamp(copy.getSessionTimestamp());
        setPushRestorePacket(copy.getPushRestorePacket());
        setAcceptingGuid(copy.getAcceptingGuid());
        setRestoreType(copy.getRestoreType());
        setNodeGuid(copy.getNodeGuid());
        setHoldUid(copy.getHoldUid());
        setFileRestoreStrategyId(copy.getFileRestoreStrategyId());
        setFilePermissionsRestoreStrategy(copy.getFilePermissionsRestoreStrategy());

        // Seed with restore plan uid
        if (copy.getPlanUid().isPresent()) {
            setPlanUid(copy.getPlanUid().get());
        }

        // Groups are copied after the plan uid, through copyRestoreGroups, which a subclass can
        // override; if this job already holds a different plan uid, setPlanUid above throws before
        // any group is copied.
        copyRestoreGroups(copy);
        // Gives this job its own InstrumentationStats object, built from the source job's stats.
        setInstrumentationStats(new InstrumentationStats(copy.getInstrumentationStats()));
    }

    protected void copyRestoreGroups(RestoreJob copy) {
        // Appends the other job's snapshot from getRestoreGroups after any groups this job already
        // holds, as the groups are.
        groups.addAll(copy.getRestoreGroups());
    }

    public boolean equals(Object o) {
        if (o instanceof RestoreJob) {
            RestoreJob other = (RestoreJob) o;
            return this.restoreId == other.restoreId;
        } else if (o instanceof Long) {
            return this.restoreId == ((Long) o).longValue();
        }
        return false;
    }

    public int getMessageItemSizeEstimate() {
        // A fixed 16 plus MessageSizeEstimator's size for each listed field; privateKey is
        // counted, while the transient caches and ciphers are not listed.
        return 16 + MessageSizeEstimator.sizeOf(restoreId)
                + MessageSizeEstimator.sizeOf(userId) + MessageSizeEstimator.sizeOf(sourceId)
                + MessageSizeEstimator.sizeOf(targetId) + MessageSizeEstimator.sizeOf(groups)
                + MessageSizeEstimator.sizeOf(restorePath) + MessageSizeEstimator.sizeOf(overwrite)
                + MessageSizeEstimator.sizeOf(validate) + MessageSizeEstimator.sizeOf(allVersions)
                + MessageSizeEstimator.sizeOf(lastRestorePlanUid) + MessageSizeEstimator.sizeOf(lastRestoreFileId)
                + MessageSizeEstimator.sizeOf(osUid) + MessageSizeEstimator.sizeOf(osGid)
                + MessageSizeEstimator.sizeOf(useOsUids) + MessageSizeEstimator.sizeOf(includeDeleted)
                + MessageSizeEstimator.sizeOf(restoreFullPath) + MessageSizeEstimator.sizeOf(resumeTime)
                + MessageSizeEstimator.sizeOf(completed) + MessageSizeEstimator.sizeOf(completedTimeInMillis)
                + MessageSizeEstimator.sizeOf(canceled) + MessageSizeEstimator.sizeOf(localRestore)
                + MessageSizeEstimator.sizeOf(dataPassword) + MessageSizeEstimator.sizeOf(problemCount)
                + MessageSizeEstimator.sizeOf(failedChecksumCount) + MessageSizeEstimator.sizeOf(sessionTimestamp)
                + MessageSizeEstimator.sizeOf(pushRestorePacket) + MessageSizeEstimator.sizeOf(privateKey)
                + MessageSizeEstimator.sizeOf(sessionId) + MessageSizeEstimator.sizeOf(numFilesToRestore)
                + MessageSizeEstimator.sizeOf(numBytesToRestore) + MessageSizeEstimator.sizeOf(numFilesRestored)
                + MessageSizeEstimator.sizeOf(numBytesRestored) + MessageSizeEstimator.sizeOf(acceptingGuid)
                + MessageSizeEstimator.sizeOf(nodeGuid) + MessageSizeEstimator.sizeOf(restoreType)
                + MessageSizeEstimator.sizeOf(holdUid) + MessageSizeEstimator.sizeOf(fileRestoreStrategyId);
    }

    // ------------------------------------------------------------------
    // Class: RestoreGroup
    // ------------------------------------------------------------------
    public class RestoreGroup implements Serializable, IMessageItem {
        static final long serialVersionUID = 3026851673905437012L;

        @Deprecated
        private PlanUid planUid;
        private final PathSet pathSet;
        /**
         * 0 means no timestamp; ensureAllGroupsHaveTimestamp replaces it with Long.MAX_VALUE.
         */
        private long timestamp;

        /**
         * As an inner class, each group is created through an enclosing RestoreJob and keeps a
         * reference to it, which Java serialization writes out along with the group.
         */
        public RestoreGroup(PathSet pathSet, long timestamp) {
            this.pathSet = pathSet;
            this.timestamp = timestamp;
        }

        public PathSet getPathSet() {
            return pathSet;
        }

        public long getTimestamp() {
            return timestamp;
        }

        void setMaxTimestamp() {
            this.timestamp = Long.MAX_VALUE;
        }

        /**
         * Passes the uid down to the PathSet's paths; the group's own planUid field is left as it
         * is.
         */
        public void setPlanUid(PlanUid planUid) {
            pathSet.setPlanUidInPaths(planUid);
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("RestoreGroup[");
            buffer.append("pathSet = ").append(pathSet);
            buffer.append(", timestamp = ").append(timestamp);
            buffer.append("]");

            return buffer.toString();
        }

        public int getMessageItemSizeEstimate() {
            // Counts the deprecated planUid field alongside the path set and timestamp.
            return 16 + MessageSizeEstimator.sizeOf(planUid)
                    + MessageSizeEstimator.sizeOf(pathSet) + MessageSizeEstimator.sizeOf(timestamp);
        }
    }

    // ---------------------------------------------------------------------
    // Utils
    // ---------------------------------------------------------------------

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // hashCode is derived from restoreId, so two jobs with equal ids print the same marker.
        b.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        toString(b);
        // Groups are printed after the fields from toString(b), taken from getToStringFields so a
        // subclass can change how they appear.
        b.append(", groups=").append(getToStringFields().get("groups"));
        b.append("]");
        return b.toString();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        osGid = -1; // streams written without this member keep the default
        in.defaultReadObject();
    }

    /**
     * Appends the fields in a fixed order; pushRestorePacket, holdUid and planUid are written only
     * when non-null, and restorePath goes through getToStringFields so a subclass override takes
     * effect.
     */
    protected void toString(StringBuilder b) {
        b.append(restoreId);
        b.append(", " + sourceId + ":" + targetId);
        b.append(", userId=").append(userId);
        b.append(", acceptingGuid=").append(acceptingGuid);
        b.append(", restorePath=").append(getToStringFields().get("restorePath"));
        b.append(", problemCount=").append(problemCount);
        b.append(", failedChecksumCount=").append(failedChecksumCount);
        b.append(", overwrite=").append(overwrite);
        b.append(", validate=").append(validate);
        b.append(", allVersions=").append(allVersions);
        b.append(", lastRestoreFileId=").append(lastRestoreFileId);
        b.append(", osUid=").append(osUid);
        b.append(", osGid = ").append(osGid);
        b.append(", useOsUids = ").append(useOsUids);
        b.append(", includeDeleted=").append(includeDeleted);
        b.append(", resumeTime=").append(resumeTime);
        b.append(", completed=").append(completed);
        b.append(", canceled=").append(canceled);
        b.append(", localRestore=").append(localRestore);
        b.append(", numFilesToRestore=").append(numFilesToRestore);
        b.append(", numBytesToRestore=").append(numBytesToRestore);
        b.append(", numFilesRestored=").append(numFilesRestored);
        b.append(", numBytesRestored=").append(numBytesRestored);
        b.append(", sessionTimestamp=").append(sessionTimestamp);
        b.append(", fileRestoreStrategyId=").append(fileRestoreStrategyId);
        if (pushRestorePacket != null) {
            b.append(", pushRestorePacket=").append(pushRestorePacket);
        }
        if (holdUid != null) {
            b.append(", holdUid=").append(holdUid);
        }
        b.append(", instrumentationStats=").append(instrumentationStats);
        if (planUid != null) {
            b.append(", planUid=").append(planUid);
        }
    }

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public InstrumentationStats getInstrumentationStats() {
        // Created on demand, so a job whose stats field is null, for example after
        // setInstrumentationStats(null), still returns a stats object.
        if (instrumentationStats == null) {
            instrumentationStats = new InstrumentationStats();
        }

        return instrumentationStats;
    }
}
