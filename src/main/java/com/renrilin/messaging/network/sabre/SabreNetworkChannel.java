/*
 * Adapts a Netty channel to a session's network channel. Outgoing messages pass through a
 * ChannelWriteArbiter built on the channel. Incoming messages go to the MDE message queue once
 * setMessageQueue has been called; before that they are dropped. Last read and write times and
 * traffic rates come from handlers looked up in the pipeline, and read as 0 when those handlers
 * are absent. One instance per channel is kept in the NETWORK_CHANNEL attribute, so every lookup
 * shares the same arbiter and queue.
 */
package com.renrilin.messaging.network.sabre;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessagingClosedException;
import com.renrilin.messaging.mde.BackPressureOptions;
import com.renrilin.messaging.mde.MdeMessageQueue;
import com.renrilin.messaging.mde.MessageInfo;
import com.renrilin.messaging.network.INetworkChannel;
import com.renrilin.messaging.network.sabre.buffer.ChannelWriteArbiter;
import com.renrilin.messaging.network.sabre.handler.ReadWriteTimeTrackingHandler;

import io.netty.channel.Channel;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.handler.traffic.TrafficCounter;

/**
 * A Netty channel as the network channel of a session: messages go out through the channel's write arbiter, and the
 * messages the channel receives go to the session's message queue in the message distribution engine.
 */
public class SabreNetworkChannel implements INetworkChannel {

    private static final Logger log = LoggerFactory.getLogger(SabreNetworkChannel.class, "SABRE:: ");

    private final Channel channel;
    private final ChannelWriteArbiter writeArbiter;
    /**
     * Volatile so that a queue set on one thread is seen by the thread delivering messages.
     * Methods read it once into a local, so a concurrent set cannot change it between the null
     * check and its use.
     */
    private volatile MdeMessageQueue messageQueue;

    private SabreNetworkChannel(Channel channel) {
        this.channel = channel;
        // The arbiter is created once with the wrapper, so every write on this channel goes
        // through the same arbiter.
        this.writeArbiter = new ChannelWriteArbiter(channel);
    }

    /**
     * The network channel of a channel that is set up, made on first use.
     */
    public static SabreNetworkChannel wrap(io.netty.channel.AbstractChannel channel) {
        // Does the same lookup as wrapUnsafe; the only difference is that the parameter type is
        // narrowed to AbstractChannel.
        return wrapUnsafe(channel);
    }

    /**
     * The network channel of any channel, also one that never got set up or is closed.
     */
    public static synchronized SabreNetworkChannel wrapUnsafe(Channel channel) {
        // Synchronized on the class, so two threads wrapping the same channel cannot each create
        // and store a wrapper; all channels share this one lock.
        SabreNetworkChannel networkChannel = SabreChannelAttribute.get(channel, SabreChannelAttribute.NETWORK_CHANNEL);
        if (networkChannel == null) {
            networkChannel = new SabreNetworkChannel(channel);
            SabreChannelAttribute.set(channel, SabreChannelAttribute.NETWORK_CHANNEL, networkChannel);
        }
        return networkChannel;
    }

    public Channel getChannel() {
        return channel;
    }

    public ChannelWriteArbiter getWriteArbiter() {
        return writeArbiter;
    }

    public void setMessageQueue(MdeMessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    /**
     * Hands a received message to the session's message queue. Back pressure on the queue stops the channel reading,
     * so the message is always taken.
     */
    public void messageReceived(MessageInfo messageInfo) throws MessagingClosedException {
        MdeMessageQueue queue = messageQueue;
        if (queue == null) {
            log.info("Message received before the session started, dropped. message={}, channel={}", messageInfo, channel);
            return;
        }
        try {
            // IGNORE makes addMessage take the message whatever the queue's size, so a
            // MessageDiscardedException here is turned into an IllegalStateException rather than
            // passed on.
            queue.addMessage(messageInfo, BackPressureOptions.IGNORE);
        } catch (com.renrilin.messaging.MessageDiscardedException e) {
            throw new IllegalStateException("Message discarded although back pressure is ignored", e);
        }
    }

    /**
     * Shuts the message queue down; its shutdown work tells the session's listener.
     *
     * @return true when the queue was still running
     */
    public boolean shutdownMessageQueue() {
        MdeMessageQueue queue = messageQueue;
        if (queue == null) {
            return false;
        }
        MdeMessageQueue.State state = queue.getState();
        // In any state other than STARTING or RUNNING this returns false without calling shutdown.
        if (state != MdeMessageQueue.State.STARTING && state != MdeMessageQueue.State.RUNNING) {
            return false;
        }
        queue.shutdown();
        return true;
    }

    /**
     * Releases what waits on the closed channel.
     */
    public void teardown() {
        // Closes only the write arbiter; the channel itself is closed through close().
        writeArbiter.close();
    }

    @Override
    public boolean sendMessage(IMessage message) throws MessagingClosedException {
        // Returns true whenever write returns without throwing.
        writeArbiter.write(message);
        return true;
    }

    @Override
    public boolean sendMessageWithoutBlocking(IMessage message) throws MessagingClosedException {
        // Unlike sendMessage, the result comes from the arbiter: false when tryWrite does not take
        // the message.
        return writeArbiter.tryWrite(message);
    }

    @Override
    public void close() {
        channel.close();
    }

    private ReadWriteTimeTrackingHandler timeTracking() {
        // The handler is looked up on every call, and returns null when the pipeline has none. In
        // that case the times read as 0 and the setters do nothing.
        return channel.pipeline().get(ReadWriteTimeTrackingHandler.class);
    }

    @Override
    public long getLastReadTime() {
        ReadWriteTimeTrackingHandler handler = timeTracking();
        return handler == null ? 0 : handler.getLastReadTime();
    }

    @Override
    public void setLastReadTime(long lastReadTime) {
        ReadWriteTimeTrackingHandler handler = timeTracking();
        if (handler != null) {
            handler.setLastReadTime(lastReadTime);
        }
    }

    @Override
    public long getLastWriteTime() {
        ReadWriteTimeTrackingHandler handler = timeTracking();
        return handler == null ? 0 : handler.getLastWriteTime();
    }

    @Override
    public void setLastWriteTime(long lastWriteTime) {
        ReadWriteTimeTrackingHandler handler = timeTracking();
        if (handler != null) {
            handler.setLastWriteTime(lastWriteTime);
        }
    }

    private TrafficCounter trafficCounter() {
        ChannelTrafficShapingHandler handler = channel.pipeline().get(ChannelTrafficShapingHandler.class);
        // Only a per-channel ChannelTrafficShapingHandler counts here. Without one, every rate
        // reads 0, even though a global shaper may be counting the channel's traffic.
        return handler == null ? null : handler.trafficCounter();
    }

    @Override
    public double getReadRateInBytesPerSec() {
        TrafficCounter counter = trafficCounter();
        // lastReadThroughput is the rate measured over the counter's last completed check
        // interval, not a live value.
        return counter == null ? 0 : counter.lastReadThroughput();
    }

    @Override
    public double getAverageReadRateInBytesPerSec() {
        TrafficCounter counter = trafficCounter();
        return counter == null ? 0 : average(counter.cumulativeReadBytes(), counter);
    }

    @Override
    public double getWriteRateInBytesPerSec() {
        TrafficCounter counter = trafficCounter();
        return counter == null ? 0 : counter.lastWriteThroughput();
    }

    @Override
    public double getAverageWriteRateInBytesPerSec() {
        TrafficCounter counter = trafficCounter();
        return counter == null ? 0 : average(counter.cumulativeWrittenBytes(), counter);
    }

    private static double average(long bytes, TrafficCounter counter) {
        // Divides cumulative bytes by the wall-clock time since the counter's cumulative start.
        // For example, 5000 bytes over 2000 ms gives 2500 bytes per second. Zero or negative
        // elapsed time gives 0 instead of dividing by zero.
        long elapsedMs = System.currentTimeMillis() - counter.lastCumulativeTime();
        return elapsedMs <= 0 ? 0 : bytes * 1000.0 / elapsedMs;
    }

    @Override
    public String toString() {
        return "SabreNetworkChannel[" + channel + "]";
    }
}
