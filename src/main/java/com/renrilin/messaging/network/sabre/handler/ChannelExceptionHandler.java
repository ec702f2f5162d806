/*
 * Handles exceptions that reach the end of a messaging pipeline. It picks the log level and detail
 * by exception type, then closes the channel in every case. It is @Sharable and keeps no
 * per-channel state, so one instance can serve every pipeline.
 */
package com.renrilin.messaging.network.sabre.handler;

import com.renrilin.jvm.JVMRuntimeStats;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.DecoderException;

import java.io.IOException;

/**
 * Inbound exception handler for messaging channels.
 */
@ChannelHandler.Sharable
public class ChannelExceptionHandler extends ChannelDuplexHandler {

	private static final Logger log = LoggerFactory.getLogger(ChannelExceptionHandler.class, "SABRE:: ");

	public static final String NAME = "EXCEPTION";

	/**
	 * Logs the exception according to its kind and closes the channel.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// Checks run in order: out-of-memory is logged at error with allocator, JVM memory and
		// pool details; decoder and I/O exceptions are logged at info; anything else is logged as
		// a warning.
		if (cause instanceof OutOfMemoryError) {
			final ByteBufAllocator allocator = ctx.alloc();
			// dumpStats exists only on the pooled allocator, so other allocators get a fixed label
			// instead.
			final String pooledAllocatorStats = allocator instanceof PooledByteBufAllocator
					? ((PooledByteBufAllocator) allocator).dumpStats() : "non-pooled allocator";
			log.error("Ran out of memory, oh no! allocator={}\n" +
							"JVM memory stats - {}\n" +
							"pool stats={}",
					allocatorStats(allocator), JVMRuntimeStats.buildMemoryUsage(), pooledAllocatorStats, cause);
		}
		else if (cause instanceof DecoderException) {
			log.infoWithDebugStack("Decoder issue in channel pipeline! msg={} Closing ctx={}", cause, cause.getMessage(), ctx);
		}
		else if (cause instanceof IOException) {
			log.infoWithDebugStack("Channel inbound I/O issue! msg={} Closing ctx={}", cause, cause.getMessage(), ctx);
		}
		else {
			log.warnWithDebugStack("Channel inbound issue!  Cause={}. Closing ctx={}", cause, cause.getMessage(), ctx);
		}

		// Every branch ends here and the exception is not fired further, so it stops at this
		// handler.
		ctx.close();
	}

	/**
	 * Lists a pooled allocator's arena and cache counts, falls back to toString for any other
	 * allocator, and returns a fixed marker for null.
	 */
	private String allocatorStats(ByteBufAllocator allocator) {
		if (allocator instanceof PooledByteBufAllocator) {
			final PooledByteBufAllocator pool = (PooledByteBufAllocator) allocator;
			return new StringBuilder("PooledAllocator[")
					.append("directArenas=").append(pool.numDirectArenas())
					.append(", heapArenas=").append(pool.numHeapArenas())
					.append(", numThreadLocalCaches=").append(pool.numThreadLocalCaches())
					.append(", normalCacheSize=").append(pool.normalCacheSize())
					.append(", smallCacheSize=").append(pool.smallCacheSize())
					.append(", tinyCacheSize=").append(pool.tinyCacheSize())
					.append(", isDirectPooled=").append(pool.isDirectBufferPooled())
					.append("]\n")
					.toString();
		}
		else if (allocator != null) {
			return allocator.toString();
		}

		return "[No Allocator]";
	}
}
