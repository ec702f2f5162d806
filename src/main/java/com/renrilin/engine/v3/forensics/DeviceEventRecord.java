/*
 * Holds one device event as UTF-8 JSON bytes, keyed by the event's agent timestamp in milliseconds
 * and a discriminator string. fromEvent serializes with a shared mapper that has the security
 * center module registered, and toEvent parses the bytes back into a DeviceEvent. eventId is the
 * only mutable field and stays null until setEventId is called.
 */
package com.renrilin.engine.v3.forensics;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.rest.jackson.JacksonUtil;
import com.renrilin.securitycenter$.SecurityCenterJacksonModule;
import com.renrilin.securitycenter.device.DeviceEvent;
import com.renrilin.utils.Time;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class DeviceEventRecord {

    private static Logger log = LoggerFactory.getLogger(DeviceEventRecord.class);

    private static final ObjectMapper jsonMapper =
            JacksonUtil.getJsonMapper().registerModule(new SecurityCenterJacksonModule());

    private static final Charset utf8 = StandardCharsets.UTF_8;

    private final long deviceTimestamp;
    private final String discriminator;
    private final byte[] deviceEvent;
    /**
     * Not final and not set by either factory path, so it is null until a caller assigns it.
     */
    private Long eventId;

    public DeviceEventRecord(long deviceTimestamp, String discriminator, byte[] deviceEvent) {
        this.deviceTimestamp = deviceTimestamp;
        this.discriminator = discriminator;
        this.deviceEvent = deviceEvent;
    }

    public static DeviceEventRecord fromEvent(DeviceEvent deviceEvent) {
        long agentTimestamp;
        byte[] eventBytes;
        try {
            // Converts the event's own agent timestamp, not the current time, so the record sorts
            // by when the event happened.
            agentTimestamp = Time.dateToMillis(deviceEvent.agentTimestamp());
            eventBytes = jsonMapper.writeValueAsString(deviceEvent).getBytes(utf8);
        } catch (JsonProcessingException e) {
            log.info("Could not serialize DeviceEventReport {}", e);
            // Returns null rather than throwing, so a caller that stores the result has to check
            // for null first.
            return null;
        }

        // The discriminator is the concrete class's simple name, for example "AgentStarted" or
        // "AgentStopped" for the records AgentEventService writes.
        return new DeviceEventRecord(agentTimestamp, deviceEvent.getClass().getSimpleName(), eventBytes);
    }

    public Optional<DeviceEvent> toEvent() {
        String eventString = new String(getDeviceEvent(), utf8);

        try {
            // Parses into the DeviceEvent base type, and any read failure gives an empty Optional.
            return Optional.of(jsonMapper.readValue(eventString, DeviceEvent.class));
        } catch (IOException e) {
            log.info("Could not deserialize DeviceEventReport {}", e);
        }

        return Optional.empty();

    }

    public long getDeviceTimestamp() {
        return deviceTimestamp;
    }

    public String getDiscriminator() {
        return discriminator;
    }

    public byte[] getDeviceEvent() {
        return deviceEvent;
    }

    public Long getEventId() {
        return this.eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }
}
