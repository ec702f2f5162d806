/*
 * Drives MessageDecoder on an EmbeddedChannel that also holds LegacyMessageFrameEncoder, both
 * limited to 200. A message written outbound therefore comes back as a legacy frame that can be
 * fed inbound again. The tests check that a split frame is decoded only once all its bytes have
 * arrived. They also check that a frame naming a non-message class or stating an oversized length
 * is refused with a specific DecoderException.
 */
package com.renrilin.messaging.network.sabre.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.renrilin.messaging.mde.MessageInfo;
import com.renrilin.messaging.network.sabre.SabreNetworkLayerTest;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.TooLongFrameException;

public class MessageDecoderTest {

	private final EmbeddedChannel channel = new EmbeddedChannel(new MessageDecoder(200, (ch, message) -> false),
			new LegacyMessageFrameEncoder(200));

	@Test
	public void decodesAFrameOnlyOnceItIsComplete() {
		channel.writeOutbound(new SabreNetworkLayerTest.NoteMessage("split"));
		ByteBuf frame = channel.readOutbound();
		// readRetainedSlice takes the first 10 bytes with their own reference and moves the reader
		// index, so the frame buffer now holds only the rest.
		channel.writeInbound(frame.readRetainedSlice(10));
		assertNull(channel.readInbound());
		// The remaining bytes complete the frame, and one MessageInfo comes out.
		channel.writeInbound(frame);
		MessageInfo info = channel.readInbound();
		assertEquals("split", ((SabreNetworkLayerTest.NoteMessage) info.getMessage()).getValue());
	}

	@Test
	public void refusesFramesNamingNoMessageClassOrTooLong() {
		// java.lang.Thread is not a message class, so the frame is rejected as corrupt.
		assertRefused(frame("java.lang.Thread", 10), CorruptedFrameException.class);
		// A leading length of 201, one over the decoder's limit of 200, is refused before any
		// payload arrives.
		ByteBuf tooLong = Unpooled.buffer().writeInt(201);
		assertRefused(tooLong, TooLongFrameException.class);
	}

	private void assertRefused(ByteBuf frame, Class<? extends DecoderException> expected) {
		try {
			// EmbeddedChannel throws the decoder's exception from writeInbound, so the catch
			// checks its subtype.
			channel.writeInbound(frame);
			fail("accepted " + expected.getSimpleName());
		} catch (DecoderException e) {
			assertTrue(String.valueOf(e), expected.isInstance(e));
		}
	}

	private static ByteBuf frame(String className, int payloadLength) {
		ByteBuf out = Unpooled.buffer();
		try {
			MessageFrame.write(out, MessageFrame.LEGACY, className, new byte[payloadLength], 200);
		} catch (TooLongFrameException e) {
			// A 10-byte payload always fits under 200, so this exception means the test itself is
			// broken.
			throw new AssertionError(e);
		}
		return out;
	}
}
