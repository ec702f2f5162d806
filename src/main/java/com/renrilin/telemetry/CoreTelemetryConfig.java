/*
 * Declares twelve telemetry settings as public static typed property constants. Each @Property
 * annotation binds a constant to a key, a default given as text and a restart requirement, and
 * @PropertyDescription supplies its help text. The settings cover where events go (agent host and
 * UDP port), whether publishing happens at all and the publish queue size. For four event kinds
 * they pair an on/off toggle with a sample rate. Every entry sets requiresRestart to true.
 */
package com.renrilin.telemetry;

import com.renrilin.utils.properties.BooleanProperty;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.StringProperty;

@PropertyContainer
public class CoreTelemetryConfig {

    /**
     * Defaults to the local machine, and AGENT_UDP_PORT supplies 8092 as the port.
     */
    @Property(name = "c42.core.telemetry.agent.hostname", defaultValue = "localhost", requiresRestart = true)
    @PropertyDescription("Host name for the agent accepting telemetry data")
    public static final StringProperty AGENT_HOSTNAME = StringProperty.create();

    @Property(name = "c42.core.telemetry.agent.udp.port", defaultValue = "8092", requiresRestart = true)
    @PropertyDescription("UDP listening port for the agent accepting telemetry data")
    public static final IntProperty AGENT_UDP_PORT = IntProperty.create();

    /**
     * Publishing is off by default, even though every per-kind toggle below defaults to true.
     */
    @Property(name = "c42.core.telemetry.on", defaultValue = "false", requiresRestart = true)
    @PropertyDescription("Controls whether or not events are published. False means events are not published.")
    public static final BooleanProperty ENABLED = BooleanProperty.create();

    /**
     * Sets the size of the queue between the app and the network; the default is 10000.
     */
    @Property(name = "c42.core.telemetry.publish.queue.size", defaultValue = "10000", requiresRestart = true)
    @PropertyDescription("Controls the size of the queue sitting between the App and the network for publishing events")
    public static final IntProperty PUBLISHER_QUEUE_SIZE = IntProperty.create();

    @Property(name = "c42.core.telemetry.messaging.handling.event.enabled", defaultValue = "true", requiresRestart = true)
    @PropertyDescription("Toggles whether or not we should publish events for message handling times on either TLS or NIO")
    public static final BooleanProperty MESSAGE_HANDLING_ENABLED = BooleanProperty.create();

    /**
     * Example: with the default of 10, one in every ten message-handling events is published. A
     * value of 0 publishes all of them.
     */
    @Property(name = "c42.core.telemetry.messaging.handling.event.sample", defaultValue = "10", requiresRestart = true)
    @PropertyDescription("Only publish every Nth event of this type where N is the value of this property. A value of 0 indicates we should publish every event.")
    public static final IntProperty MESSAGE_HANDLING_SAMPLE_RATE = IntProperty.create();

    @Property(name = "c42.core.telemetry.messaging.request.rtt.event.enabled", defaultValue = "true", requiresRestart = true)
    @PropertyDescription("Toggles whether or not we should publish events for request/response round trip times")
    public static final BooleanProperty REQUEST_ROUND_TRIP_TIME = BooleanProperty.create();

    /**
     * Round-trip events default to one published in every five.
     */
    @Property(name = "c42.core.telemetry.messaging.request.rtt.event.sample", defaultValue = "5", requiresRestart = true)
    @PropertyDescription("Only publish every Nth event of this type where N is the value of this property. A value of 0 indicates we should publish every event.")
    public static final IntProperty REQUEST_ROUND_TRIP_TIME_SAMPLE_RATE = IntProperty.create();

    @Property(name = "c42.core.telemetry.messaging.queued.agent.handling.event.enabled", defaultValue = "true", requiresRestart = true)
    @PropertyDescription("Toggles whether or not we should publish events for queued agent handling times")
    public static final BooleanProperty QUEUED_AGENT_HANDLING = BooleanProperty.create();

    @Property(name = "c42.core.telemetry.messaging.queued.agent.handling.event.sample", defaultValue = "10", requiresRestart = true)
    @PropertyDescription("Only publish every Nth event of this type where N is the value of this property. A value of 0 indicates we should publish every event.")
    public static final IntProperty QUEUED_AGENT_HANDLING_SAMPLE_RATE = IntProperty.create();

    @Property(name = "c42.core.telemetry.messaging.queued.agent.dropped.event.enabled", defaultValue = "true", requiresRestart = true)
    @PropertyDescription("Toggles whether or not we should publish events for queued agent dropped messages")
    public static final BooleanProperty QUEUED_AGENT_DROPPED = BooleanProperty.create();

    /**
     * The default of 0 means every dropped-message event is published, while the other three kinds
     * are sampled by default.
     */
    @Property(name = "c42.core.telemetry.messaging.queued.agent.dropped.event.sample", defaultValue = "0", requiresRestart = true)
    @PropertyDescription("Only publish every Nth event of this type where N is the value of this property. A value of 0 indicates we should publish every event.")
    public static final IntProperty QUEUED_AGENT_DROPPED_SAMPLE_RATE = IntProperty.create();

}
