/*
 * Stamps the wall-clock time of every inbound read and outbound write that passes through the
 * pipeline, so the getters tell how long a channel has gone without reading or writing.
 */
package com.renrilin.messaging.network.sabre.handler;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * Records when the channel last read and last wrote.
 */
public class ReadWriteTimeTrackingHandler extends ChannelDuplexHandler {

    /**
     * These are volatile because the pipeline updates them while other threads may read them
     * through the getters. Both stay 0 until the first read or write.
     */
    private volatile long lastReadTime;
    private volatile long lastWriteTime;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        lastReadTime = System.currentTimeMillis();
        ctx.fireChannelRead(msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // The time is taken when the write is requested, before it reaches the socket.
        lastWriteTime = System.currentTimeMillis();
        ctx.write(msg, promise);
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }

    public long getLastWriteTime() {
        return lastWriteTime;
    }

    public void setLastWriteTime(long lastWriteTime) {
        this.lastWriteTime = lastWriteTime;
    }
}
