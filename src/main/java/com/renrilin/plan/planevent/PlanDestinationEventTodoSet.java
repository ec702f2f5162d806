package com.renrilin.plan.planevent;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.Serializer;
import com.renrilin.keys.EventUid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.shareplan.planevent.IPlanEvent;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the plan events destined for one remote destination of one plan.<br>
 * <br>
 * It manages a todo set, an in-flight set and the stored external payloads for a given plan-destination pair.
 */
public class PlanDestinationEventTodoSet {

    private static final Logger log = LoggerFactory.getLogger(PlanDestinationEventTodoSet.class);
    private final PlanUid planUid;
    private final IRemotePlanDestination destination;
    private final IPlanEventTodoSet todoSet;
    private final IPlanEventTodoSet inflightSet;
    private final IPlanEventExternalPayloadProcessor externalPayloadProcessor;
    private final String parentPath;
    private final String externalPayloadPath;
    /**
     * Protected and not final, so a subclass can replace the file service used for all directory
     * and payload I/O.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    PlanDestinationEventTodoSet(PlanUid planUid, IRemotePlanDestination destination, String parentPath,
            IPlanEventTodoSet todoSet, IPlanEventTodoSet inflightSet, String externalPayloadPath,
            IPlanEventExternalPayloadProcessor externalPayloadProcessor) {
        Preconditions.checkNotNull(planUid);
        Preconditions.checkNotNull(destination);
        Preconditions.checkNotNull(parentPath);
        Preconditions.checkNotNull(todoSet);
        Preconditions.checkNotNull(inflightSet);
        Preconditions.checkNotNull(externalPayloadPath);
        Preconditions.checkNotNull(externalPayloadProcessor);

        this.planUid = planUid;
        this.destination = destination;
        this.parentPath = parentPath;
        this.todoSet = todoSet;
        this.inflightSet = inflightSet;
        this.externalPayloadPath = externalPayloadPath;
        this.externalPayloadProcessor = externalPayloadProcessor;
        // Every field is assigned before the processor receives this back-reference, so it sees a
        // fully populated instance.
        this.externalPayloadProcessor.setPlanDestinationEventTodoSet(this);

    }

    ////////////////////////////////////////////////////////////////////////////
    ///// Basic Accessors
    ////////////////////////////////////////////////////////////////////////////

    public PlanUid getPlanUid() {
        return planUid;
    }

    IPlanEventExternalPayloadProcessor getExternalPayloadProcessor() {
        return externalPayloadProcessor;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// Event Accessors
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Adds the given events to the todo set, storing any external payload first. Events for another plan are ignored.
     * 
     * @param wrappers the payloads to add
     * @throws Exception on I/O error
     */
    public synchronized void addEvents(final PlanEventPayloadWrapper... wrappers) throws Exception {
        for (PlanEventPayloadWrapper wrapper : wrappers) {
            // verify the event has the correct plan ID
            if (wrapper.getEvent().getPlanUid() != planUid.asPrimitive()) {
                log.debug("Ignoring invalid event {}, not for this PlanDestinationTodoSet {}",
                          new Object[] { wrapper.getEvent(), this });
                continue;
            }

            // store the event payload first
            if (wrapper.getInfo().isPresent()) {
                // Assumes any present info is a PlanEventExternalPayloadInfo. Any other type
                // throws ClassCastException and aborts the remaining wrappers.
                PlanEventExternalPayloadInfo externalPayload = (PlanEventExternalPayloadInfo) wrapper.getInfo().get();
                externalPayloadProcessor.preProcess(externalPayload);
                storeExternalPayload(externalPayload);
            }

            // now store the event itself into our todoSet
            todoSet.addPlanEvent(wrapper.getEvent());
        } // end of for loop
    }

    /**
     * Removes from the given list every external payload that is already stored in this set.
     * 
     * @param toRemove the list of payloads to prune
     */
    synchronized void pruneNeededExternalPayload(List<PlanEventExternalPayloadInfo> toRemove) {
        // Presence is judged only by the payload file existing on disk. After this call the list
        // holds only payloads not yet stored here.
        Iterator<PlanEventExternalPayloadInfo> iterator = toRemove.iterator();
        while (iterator.hasNext()) {
            PlanEventExternalPayloadInfo info = iterator.next();
            if (containsExternalPayloadInfo(info.getEventUid())) {
                iterator.remove();
            }
        }
    }

    /**
     * Moves the given events from the todo set into the in-flight set.
     * 
     * @throws IOException
     */
    synchronized void trackInflightEvents(final Collection<IPlanEvent> events) throws IOException {
        for (final IPlanEvent event : events) {
            // first add event to the in-flight set, then remove it from the main set
            inflightSet.addPlanEvent(event);
            boolean removed = todoSet.removeEventTodo(event);
            if (!removed) {
                log.debug("Event was already removed when tracking in-flight. event={}, {}", new Object[] { event, this });
                // the event was no longer in the todo set, so drop it from the in-flight set as well
                inflightSet.removeEventTodo(event);
            }
        }
    }

    /**
     * Moves all events remaining in the in-flight set back to the todo set.
     * 
     * @return the number of events recovered
     * @throws IOException
     */
    synchronized int recoverInflightEvents() throws IOException {
        IPlanEvent event = null;
        int numRecovered = 0;
        // The just-removed event is passed as the cursor to the next call. The loop ends when no
        // event follows it. An empty in-flight set returns 0.
        while ((event = inflightSet.getNextEventTodo(event)) != null) {
            numRecovered++;
            todoSet.addPlanEvent(event);
            inflightSet.removeEventTodo(event);
        }

        return numRecovered;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// Remote destination addressing methods
    ////////////////////////////////////////////////////////////////////////////

    public IRemotePlanDestination getDestination() {
        return destination;
    }

    boolean isAvailable() {
        return destination.isAvailable();
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// Size accessors
    ////////////////////////////////////////////////////////////////////////////

    int getNumEntries() {
        return todoSet.getNumEntries();
    }

    int getNumEntriesInFlight() {
        return inflightSet.getNumEntries();
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// PlanDestinationEventTodoSet Lifecycle Methods
    ////////////////////////////////////////////////////////////////////////////

    synchronized void open() throws IOException {
        // The parent directory is created before the sets are opened, and the payload directory
        // before the processor is opened. Each store can then rely on its directory existing.
        fileUtilityService.mkdir(fileUtilityService.newFile(parentPath));

        todoSet.open();
        inflightSet.open();

        fileUtilityService.mkdir(fileUtilityService.newFile(externalPayloadPath));

        externalPayloadProcessor.open();
    }

    synchronized void close(final boolean delete) {
        todoSet.close();
        inflightSet.close();

        externalPayloadProcessor.close();

        // Files are deleted only after every store is closed. The payload directory goes before
        // the parent directory.
        if (delete) {
            log.info("Deleting a closed PlanDestinationEventTodoSet. {}", new Object[] { this });
            todoSet.delete();
            inflightSet.delete();
            externalPayloadProcessor.delete();
            fileUtilityService.deleteAll(externalPayloadPath);
            fileUtilityService.deleteAll(parentPath);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// todoSet methods
    ////////////////////////////////////////////////////////////////////////////

    synchronized IPlanEvent getNextEvent(IPlanEvent previous) throws IOException {
        return todoSet.getNextEventTodo(previous);
    }

    /**
     * Events without a readable payload are left out, so the result can be shorter than the input.
     * Its order follows the input.
     */
    synchronized List<PlanEventExternalPayloadInfo> getEvents(Collection<EventIndex> events) {
        List<PlanEventExternalPayloadInfo> payloads = new ArrayList<PlanEventExternalPayloadInfo>(events.size());
        for (EventIndex eventIndex : events) {
            PlanEventExternalPayloadInfo payload = getExternalPayload(eventIndex.getEventUid());
            if (payload != null) {
                payloads.add(payload);
            }
        }
        return payloads;
    }

    /**
     * Removes the events from the todo set and the in-flight set, and deletes the associated external payloads
     * 
     * @param events the events to remove
     */
    synchronized void removeEvents(final Collection<EventIndex> events) throws IOException {
        // remove from both the inflightSet and the todoSet
        for (EventIndex eventIndex: events) {
            // Removal from both sets is attempted whichever one holds the event. The payload file
            // is removed last, and its failures are only logged.
            todoSet.removeEventTodo(eventIndex);
            inflightSet.removeEventTodo(eventIndex);
            removeExternalPayload(eventIndex.getEventUid());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// External Payload methods
    ////////////////////////////////////////////////////////////////////////////
    private synchronized void storeExternalPayload(final PlanEventExternalPayloadInfo externalPayload) throws IOException {
        String eventPath = getEventPath(externalPayload.getEventUid());
        byte[] bytes = Serializer.serialize(externalPayload);
        fileUtilityService.writeBytes(eventPath, bytes);
    }

    synchronized PlanEventExternalPayloadInfo getExternalPayload(final EventUid eventUid) {
        String eventPath = getEventPath(eventUid);

        try {
            // A file deleted between this check and the read is handled by the
            // FileNotFoundException branch below.
            if (!fileUtilityService.newFile(eventPath).exists()) {
                return null;
            }

            byte[] bytes = fileUtilityService.readBytes(eventPath);

            return (PlanEventExternalPayloadInfo) Serializer.unserialize(bytes);
        } catch (FileNotFoundException e) {
            log.debug("File not found getting external payload for eventUid={}", new Object[] { eventUid, e });
            return null;
        } catch (IOException | ClassNotFoundException e) {
            log.warn("Problem getting external payload for eventUid={}", new Object[] { eventUid, e });
            return null;
        }
    }

    // never throws; failures are only logged
    private synchronized void removeExternalPayload(final EventUid eventUid) {
        try {
            String eventPath = getEventPath(eventUid);

            File file = fileUtilityService.newFile(eventPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            log.warn("Problem removing external payload for eventUid={}", new Object[] { eventUid, e });
        }
    }

    private synchronized boolean containsExternalPayloadInfo(final EventUid eventUid) {
        String eventPath = getEventPath(eventUid);
        return fileUtilityService.newFile(eventPath).exists();
    }

    /**
     * Builds one file per event under the payload directory. For example, path "ext" and a uid
     * printing as "42" give "ext/42".
     */
    private final String getEventPath(final EventUid eventUid) {
        return externalPayloadPath + "/" + eventUid;
    }

    ////////////////////////////////////////////////////////////////////////////
    ///// toString method
    ////////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return "PlanDestinationEventTodoSet [planUid=" + planUid + ", destination=" + destination + ", todoSet=" + todoSet + ", inflightSet=" + inflightSet + ", externalPayloadPath=" + externalPayloadPath + "]";
    }

}
