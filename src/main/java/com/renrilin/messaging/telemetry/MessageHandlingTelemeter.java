/*
 * Runs periodic telemetry jobs on a shared scheduler. Each schedule call creates a fresh event per
 * tick, lets the caller's consumer fill it and then logs it. The three public methods differ only
 * in the event type they supply. A telemeter with a null scheduler ignores every schedule call,
 * and noOpTelemeter returns such a telemeter.
 */
package com.renrilin.messaging.telemetry;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Gathers the message handling telemetry: at each interval a scheduled consumer fills a new event, which is then
 * recorded in the telemetry log.
 */
public class MessageHandlingTelemeter {

    private static final Logger log = LoggerFactory.getLogger(MessageHandlingTelemeter.class, "TELEMETRY:: ");

    /**
     * A shared instance whose null scheduler makes every schedule call return without effect.
     */
    private static final MessageHandlingTelemeter NO_OP = new MessageHandlingTelemeter(null);

    private final ScheduledExecutorService scheduler;

    public MessageHandlingTelemeter(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * A telemeter that gathers nothing.
     */
    public static MessageHandlingTelemeter noOpTelemeter() {
        return NO_OP;
    }

    public void scheduleMdeMessageQueueStatusEvent(Consumer<MessageHandlingEvents.MdeMessageQueueStatusEvent> consumer, long interval, TimeUnit unit) {
        schedule(MessageHandlingEvents.MdeMessageQueueStatusEvent::new, consumer, interval, unit);
    }

    public void scheduleMdeWorkExecutorStatusEvent(Consumer<MessageHandlingEvents.MdeWorkExecutorStatusEvent> consumer, long interval, TimeUnit unit) {
        schedule(MessageHandlingEvents.MdeWorkExecutorStatusEvent::new, consumer, interval, unit);
    }

    public void scheduleMdeGroupStatusEvent(Consumer<MessageHandlingEvents.MdeGroupStatusEvent> consumer, long interval, TimeUnit unit) {
        schedule(MessageHandlingEvents.MdeGroupStatusEvent::new, consumer, interval, unit);
    }

    private <E extends MessageHandlingEvents.TelemetryEvent> void schedule(Supplier<E> eventSupplier, Consumer<E> consumer, long interval, TimeUnit unit) {
        // A null scheduler makes scheduling a no-op rather than an error.
        if (scheduler == null) {
            return;
        }
        // The first run comes after one interval and then one every interval. The returned future
        // is not kept, so these jobs cannot be cancelled one by one.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // A new event each tick, so no field from an earlier tick carries over.
                E event = eventSupplier.get();
                consumer.accept(event);
                log.info("{}", event);
            } catch (RuntimeException e) {
                log.warn("Unable to gather telemetry event.", e);
            }
        }, interval, interval, unit);
    }
}
