/*
 * Sorts incoming message work into named work groups, each with its own thread limit and executor,
 * with a catch-all default group as the fallback. Named groups live in a copy-on-write immutable
 * map keyed by lower-cased name, replaced under a lock and read without locking through a volatile
 * field. The default group sits outside that map, so lookups, iteration and the name list each add
 * it separately, and last. Each group, the default included, gets a telemetry consumer scheduled
 * when it is created.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.telemetry.MessageHandlingEvents;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Predicate;

class WorkGroupManager {

    private final static Logger log = LoggerFactory.getLogger(WorkGroupManager.class, "MDE::");

    @PropertyContainer
    public static class Config {
        /**
         * Read each time a group is created and used as that group's telemetry period; the default
         * is 60 seconds.
         */
        @Property(name = "c42.messaging.mde.telemetry.work.group.interval.sec", defaultValue = "60", requiresRestart = true)
        @PropertyDescription("The time in seconds between gathering work group stats for telemetry")
        public static final TimeProperty TELEMETRY_WORK_GROUP_INTERVAL_SEC = TimeProperty.create(
            TimeUnit.SECONDS);
    }

    private final ReentrantLock lock = new ReentrantLock();

    private volatile ImmutableMap<String, WorkGroup> workGroupMap;
    private final MessageHandlingTelemeter telemetry;
    private final WorkGroup defaultWorkGroup;
    private final String mdeName;

    /**
     * telemetry and mdeName are assigned first because the private createWorkGroup reads both
     * while building the default group. The default group accepts every message and has a limit of
     * Integer.MAX_VALUE, so only its executor's pool bounds it.
     */
    WorkGroupManager(WorkExecutor defaultWorkExecutor, MessageHandlingTelemeter telemetry, String mdeName) {
        this.telemetry = telemetry;
        this.mdeName = mdeName;
        defaultWorkGroup = createWorkGroup("Default", defaultWorkExecutor, work -> true,
            Integer.MAX_VALUE);
        workGroupMap = new ImmutableMap.Builder<String, WorkGroup>().build();
    }

    /**
     * Throws NullPointerException for a null predicate or name, and IllegalArgumentException when
     * the worker count is not positive or a group of the same name, ignoring case, exists. The
     * worker count becomes the group's thread limit, which the private overload takes as its last
     * argument.
     */
    WorkGroup createWorkGroup(String name, int maxNumberOfWorkers, WorkExecutor workExecutor,
            Predicate<MessageInfo> isWorkInGroupPredicate) {
        Objects.requireNonNull(isWorkInGroupPredicate, "A predicate to determine what work belongs to the work group is required to be supplied");
        Objects.requireNonNull(name, "Work group name must not be null");
        Preconditions.checkArgument(maxNumberOfWorkers > 0, "Max number of workers must be greater than zero.");

        String searchableWorkGroupName = name.toLowerCase();
        lock.lock();
        try {
            WorkGroup existingWorkGroup = workGroupMap.get(searchableWorkGroupName);
            Preconditions.checkArgument(existingWorkGroup == null,
                    "Work group with same name already exists.  Work group was not added.  Work Group Name: " + name);
            WorkGroup workGroup = createWorkGroup(name, workExecutor, isWorkInGroupPredicate, maxNumberOfWorkers);

            // Copy-on-write: readers see the previous map until the new one is published
            ImmutableMap.Builder<String, WorkGroup> workGroupMapBuilder = new ImmutableMap.Builder<>();
            // putAll keeps the existing insertion order and the new group goes last, which is the
            // order getWorkGroupForWork tests the predicates in.
            workGroupMapBuilder.putAll(workGroupMap);
            workGroupMapBuilder.put(searchableWorkGroupName, workGroup);
            workGroupMap = workGroupMapBuilder.build();
            return workGroup;
        } finally {
            lock.unlock();
        }
    }

    private WorkGroup createWorkGroup(String name, WorkExecutor workExecutor,
            Predicate<MessageInfo> isWorkInGroupPredicate, int threadLimit) {
        // The internal name joins the MDE name, "Wg" and the group name, e.g. MDE "Orders" and
        // group "Bulk" give "OrdersWgBulk".
        WorkGroup workGroup = new WorkGroup(name, mdeName + "Wg" + name, workExecutor, isWorkInGroupPredicate, threadLimit);
        log.info("Created work group '{}' for MDE '{}' with thread limit of {} ", name,
                mdeName, threadLimit);

        telemetry.scheduleMdeGroupStatusEvent(
            new WorkGroupTelemetryEventConsumer(workGroup, mdeName),
            Config.TELEMETRY_WORK_GROUP_INTERVAL_SEC.getMillis(), TimeUnit.MILLISECONDS
        );

        return workGroup;
    }

    WorkGroup getDefaultWorkGroup() {
        return defaultWorkGroup;
    }

    Optional<WorkGroup> getWorkGroupByName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // The default work group is not kept in the work group map
        if (defaultWorkGroup.getName().equalsIgnoreCase(name)) {
            return Optional.of(defaultWorkGroup);
        }

        String searchableName = name.toLowerCase();
        return Optional.ofNullable(workGroupMap.get(searchableName));
    }

    void forEachWorkGroup(Consumer<WorkGroup> workGroupConsumer) {
        workGroupMap.values().forEach(workGroupConsumer);
        workGroupConsumer.accept(defaultWorkGroup);
    }

    WorkGroup getWorkGroupForWork(MessageInfo messageInfo) {
        // First matching group in creation order wins; otherwise the default work group
        for (WorkGroup workGroup : workGroupMap.values()) {
            // A predicate that throws propagates out of this loop; WorkRouter catches it and falls
            // back to the default group.
            if (workGroup.canHandle(messageInfo)) {
                return workGroup;
            }
        }
        return defaultWorkGroup;
    }

    void populateInternalReport(StringBuilder stringBuilder) {
        stringBuilder.append("\n\n>>>>Work Groups<<<<");
        forEachWorkGroup(workGroup -> workGroup.populateInternalReport(stringBuilder));
    }

    List<String> getWorkGroupNames() {
        ImmutableList.Builder<String> nameListBuilder = new ImmutableList.Builder<>();
        for (WorkGroup workGroup : workGroupMap.values()) {
            nameListBuilder.add(workGroup.getName());
        }
        nameListBuilder.add(defaultWorkGroup.getName());
        return nameListBuilder.build();
    }

    /**
     * submittedTasks is filled with the group's current running count, not a cumulative total, and
     * pendingTasks with its queue size.
     */
    static class WorkGroupTelemetryEventConsumer implements Consumer<MessageHandlingEvents.MdeGroupStatusEvent> {

        private final WorkGroup workGroup;
        private final String mdeName;

        WorkGroupTelemetryEventConsumer(WorkGroup workGroup, String mdeName) {
            this.workGroup = workGroup;
            this.mdeName = mdeName;
        }

        @Override
        public void accept(MessageHandlingEvents.MdeGroupStatusEvent mdeGroupStatusEvent) {
            mdeGroupStatusEvent.mdeName(mdeName);
            mdeGroupStatusEvent.name(workGroup.getName());
            mdeGroupStatusEvent.pendingTasks(workGroup.getTotalPending());
            mdeGroupStatusEvent.submittedTasks(workGroup.getTotalInProcess());
            mdeGroupStatusEvent.limit(workGroup.getThreadLimit());
        }
    }
}
