/*
 * Serializes outbound message writes to one Netty channel behind a single lock, and holds writers
 * back while the channel reports itself unwritable. The write method parks callers on a condition
 * tied to that lock until Netty's writability callback or close signals them. After each wakeup it
 * rechecks writability and liveness, and it gives up once a per-instance time budget is spent.
 * tryWrite takes the same lock but never waits. Each accepted write is flushed and given the
 * shared failure listener, which closes the channel on errors. The arbiter must sit in the channel
 * pipeline to get writability events, and close expects the channel to be inactive already.
 */
package com.renrilin.messaging.network.sabre.buffer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageRuntimeException;
import com.renrilin.messaging.MessagingClosedException;
import com.renrilin.messaging.NettyTimeoutException;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Level;

/**
 * Sequences writing outbound messages to the Netty channel. Writers block while the channel is unwritable, up to a
 * configurable timeout, and are woken when the channel's writability changes or the arbiter is closed.
 */
@PropertyContainer
public class ChannelWriteArbiter extends ChannelInboundHandlerAdapter {

    private static final Logger log = LoggerFactory.getLogger(ChannelWriteArbiter.class);

    public static final String NAME = "WRITABILITY_NOTIFIER";

    /**
     * Measured in seconds, so the default of 180 becomes 180000 ms in maxWaitTimeMillis; each
     * arbiter reads the value once, when it is constructed.
     */
    @Property(
        name = "c42.messaging.sabre.write.arbiter.timeout",
        defaultValue = "180",
        requiresRestart = true
    )
    @PropertyDescription("The max duration that we'll wait in order to enqueue a message with Netty for sending.")
    public static final TimeProperty WRITE_WAIT_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);

    private final Channel channel;
    /**
     * Guards every write and the waiter count; the spaceAvailable condition can only be awaited or
     * signalled while this lock is held.
     */
    private final Lock writeLock = new ReentrantLock();
    private final Condition spaceAvailable = writeLock.newCondition();
    private final long maxWaitTimeMillis = WRITE_WAIT_TIMEOUT.getValue(TimeUnit.MILLISECONDS);
    /**
     * Number of threads currently parked in write; it is changed only under writeLock and reported
     * in timeout logs.
     */
    private int numWaiters = 0;

    public ChannelWriteArbiter(Channel channel) {
        this.channel = channel;
    }

    /**
     * Attempts to write, but returns false instead of waiting for channel.isWritable.
     * 
     * @return true if write was sucessful, false otherwise
     * @throws MessagingClosedException if the channel is not active
     */
    public boolean tryWrite(IMessage msg) throws MessagingClosedException {
        // Holding the same lock as write means this write never runs in the middle of another
        // thread's write.
        writeLock.lock();
        try {
            if (!channel.isActive()) {
                throw new MessagingClosedException();
            }
            // Unlike write, an unwritable channel yields false at once, and the caller decides
            // whether to retry.
            if (!channel.isWritable()) {
                return false;
            }
            ChannelFuture channelFuture = channel.writeAndFlush(msg);
            // Failures show up asynchronously through the listener, so true only means the message
            // was handed to Netty.
            channelFuture.addListener(ChannelWriteFailedListener.INSTANCE);
            return true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Attempts to write to the Netty upstream channel and flush it. If the Netty channel is unwritable, it will block until the channel becomes writable, until it is closed, or until
     * the wait timeout elapses.
     */
    public ChannelFuture write(IMessage msg) throws MessagingClosedException {
        // Checked before taking the lock so a closed channel fails fast; the loop checks again
        // because the channel can close while a writer waits.
        if (!channel.isActive()) {
            throw new MessagingClosedException();
        }

        long writeEnterTime = Time.getNowInMillis();
        int numWaitLoops = 0;

        if (log.isTraceEnabled()) {
            log.trace("ChannelWriteArbiter beforeWrite - isWritable={}, beforeWritable={}, beforeUnwritable={}, msgToWrite={}",
                channel.isWritable(),
                channel.bytesBeforeWritable(),
                channel.bytesBeforeUnwritable(),
                msg.getActualMessageClass());
        }

        writeLock.lock();
        try {
            // A loop rather than a single wait, because a pokeAll, a spurious wakeup or another
            // writer refilling the buffer can leave the channel still unwritable, and the thread
            // then waits again for what is left of its budget.
            while (!channel.isWritable()) {
                if (!channel.isActive()) {
                    throw new MessagingClosedException();
                }
                numWaitLoops++;

                numWaiters++;
                // The budget covers the whole call, not each wait. With the default 180000 ms, a
                // writer woken after 60000 ms that finds the channel still unwritable waits at
                // most 120000 ms more. Once the budget is used up this value is zero or negative
                // and await reports a timeout.
                long millisToWait = maxWaitTimeMillis - (Time.getNowInMillis() - writeEnterTime);
                // await releases writeLock while parked, which lets other writers, tryWrite and
                // the poke methods proceed, and it takes the lock back before returning; false
                // means the time ran out without a signal.
                boolean finishedNormally = spaceAvailable.await(millisToWait, TimeUnit.MILLISECONDS);
                numWaiters--;

                // On timeout it gathers diagnostics: the real write throughput if a
                // ChannelTrafficShapingHandler is in the pipeline (logged as null otherwise), the
                // water mark, and the bytes pending in the outbound buffer.
                if (!finishedNormally) {
                    Long writeThroughput = null;
                    ChannelTrafficShapingHandler trafficShapingHandler = channel.pipeline().get(ChannelTrafficShapingHandler.class);
                    if (trafficShapingHandler != null) {
                        writeThroughput = trafficShapingHandler.trafficCounter().getRealWriteThroughput();
                    }
                    Level level;
                    // Timeouts for a remote identity that reports isEndpoint are logged at INFO,
                    // and all others at WARN.
                    if (msg.getSession().getRemoteIdentity().isEndpoint()) {
                        level = Level.INFO;
                    } else {
                        level = Level.WARN;
                    }
                    log.log(level,
                        "Timeout trying to write message to Netty. timeout={} ms, message={}, numWaiters={}, numLoops={}, channel={}, water mark={}, bytes queued for writing={}, outbound bandwidth={}bytes/s",
                        maxWaitTimeMillis,
                        msg.getActualMessageClass(),
                        numWaiters,
                        numWaitLoops,
                        channel,
                        channel.config().getWriteBufferWaterMark(),
                        channel.unsafe().outboundBuffer().totalPendingWriteBytes(),
                        writeThroughput);
                    throw new NettyTimeoutException(channel);
                }
            }

            if (log.isTraceEnabled()) {
                log.trace("ChannelWriteArbiter afterWrite - isWritable={}, beforeWritable={}, beforeUnwritable={}, msgWritten={}",
                    channel.isWritable(),
                    channel.bytesBeforeWritable(),
                    channel.bytesBeforeUnwritable(),
                    msg.getActualMessageClass());
            }
            // Reached only while holding the lock with the channel writable.
            ChannelFuture channelFuture = channel.writeAndFlush(msg);
            channelFuture.addListener(ChannelWriteFailedListener.INSTANCE);
            return channelFuture;
        } catch (InterruptedException e) {
            // The checked interruption is rethrown as an unchecked MessageRuntimeException that
            // keeps the cause.
            throw new MessageRuntimeException("Interrupted while waiting to write to channel " + channel, e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Wakes every writer parked in write; each then throws MessagingClosedException on its next
     * pass through the loop, unless it finds the channel writable first. If the channel is still
     * active, checkState throws IllegalStateException before any waiter is woken.
     */
    public void close() {
        log.trace("Closing the ChannelWriteArbiter. channel={}", channel);

        // pre-conditions
        Preconditions.checkState(!channel.isActive(), "Channel should be closed before closing write arbiter");

        pokeAll();
    }

    /*
     * Wakes up writers waiting for the channel to become writable.
     */
    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) {
        log.trace("Writability changed on channel: {}", ctx.channel());
        pokeAll();
    }

    int getNumWaiters() {
        return numWaiters;
    }

    /**
     * Wakes up one thread, if one is waiting.
     */
    @VisibleForTesting
    void poke() {
        // Condition.signal must be called while the owning lock is held, hence the lock around it;
        // pokeAll follows the same pattern.
        writeLock.lock();
        try {
            spaceAvailable.signal();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Wakes up all threads that are waiting.
     */
    @VisibleForTesting
    void pokeAll() {
        writeLock.lock();
        try {
            spaceAvailable.signalAll();
        } finally {
            writeLock.unlock();
        }
    }
}
