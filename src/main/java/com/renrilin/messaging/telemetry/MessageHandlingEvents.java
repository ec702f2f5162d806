/*
 * Defines the telemetry event types as small builders. Each subclass adds typed setters that call
 * the shared set method and return the subclass, so calls chain. Fields go into a LinkedHashMap,
 * so toString lists them in the order they were first set, after the class's simple name. An event
 * starts empty: a field never set is absent from the map, and setting a field again replaces its
 * value but keeps its first position.
 */
package com.renrilin.messaging.telemetry;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The telemetry events of the message handling: the state of the MDE's message queues, work executors and work
 * groups. Each event collects its fields through fluent setters.
 */
public class MessageHandlingEvents {

    /**
     * A telemetry event: its name and the fields set on it.
     */
    public abstract static class TelemetryEvent {
        /**
         * Insertion order is kept for logging; a repeated key overwrites its value in place.
         */
        private final Map<String, Object> fields = new LinkedHashMap<>();

        /**
         * Returns the base type, which is why each subclass setter returns this itself rather than
         * the result of set.
         */
        protected TelemetryEvent set(String field, Object value) {
            fields.put(field, value);
            return this;
        }

        public Map<String, Object> getFields() {
            // Returns the live map, so changes made through it show up in the event.
            return fields;
        }

        @Override
        public String toString() {
            // For example, setting name and then limit on a group event prints
            // MdeGroupStatusEvent{name=q, limit=4}.
            return getClass().getSimpleName() + fields;
        }
    }

    /**
     * Queue size statistics: message counts as int and data sizes as long, each as minimum,
     * average and maximum.
     */
    public static class MdeMessageQueueStatusEvent extends TelemetryEvent {
        public MdeMessageQueueStatusEvent mdeName(String value) { set("mdeName", value); return this; }
        public MdeMessageQueueStatusEvent minMsgCount(int value) { set("minMsgCount", value); return this; }
        public MdeMessageQueueStatusEvent avgMsgCount(int value) { set("avgMsgCount", value); return this; }
        public MdeMessageQueueStatusEvent maxMsgCount(int value) { set("maxMsgCount", value); return this; }
        public MdeMessageQueueStatusEvent minDataSize(long value) { set("minDataSize", value); return this; }
        public MdeMessageQueueStatusEvent avgDataSize(long value) { set("avgDataSize", value); return this; }
        public MdeMessageQueueStatusEvent maxDataSize(long value) { set("maxDataSize", value); return this; }
    }

    /**
     * Thread pool state of one named executor, with its thread counts, queue length and maximum.
     */
    public static class MdeWorkExecutorStatusEvent extends TelemetryEvent {
        public MdeWorkExecutorStatusEvent mdeName(String value) { set("mdeName", value); return this; }
        public MdeWorkExecutorStatusEvent name(String value) { set("name", value); return this; }
        public MdeWorkExecutorStatusEvent activeThreads(int value) { set("activeThreads", value); return this; }
        public MdeWorkExecutorStatusEvent currentThreads(int value) { set("currentThreads", value); return this; }
        public MdeWorkExecutorStatusEvent executorQueueSize(int value) { set("executorQueueSize", value); return this; }
        public MdeWorkExecutorStatusEvent maxThreads(int value) { set("maxThreads", value); return this; }
    }

    /**
     * Task counts of one named work group, set beside its limit.
     */
    public static class MdeGroupStatusEvent extends TelemetryEvent {
        public MdeGroupStatusEvent mdeName(String value) { set("mdeName", value); return this; }
        public MdeGroupStatusEvent name(String value) { set("name", value); return this; }
        public MdeGroupStatusEvent pendingTasks(int value) { set("pendingTasks", value); return this; }
        public MdeGroupStatusEvent submittedTasks(int value) { set("submittedTasks", value); return this; }
        public MdeGroupStatusEvent limit(int value) { set("limit", value); return this; }
    }
}
