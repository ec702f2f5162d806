package com.renrilin.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

/**
 * Compression helpers: objects are Java-serialized and gzipped; buffers are deflated in the zlib format.
 */
public class CompressUtility {

	/**
	 * The classes an object read back may be made of: this program's, Java's own (with the JDK's time zone, which a
	 * Calendar holds) and protobuf's (a message's protobuf body). Messages from a peer are read through it, so their
	 * bytes cannot name any other class.
	 */
	static final ObjectInputFilter OBJECT_CLASSES = ObjectInputFilter.Config.createFilter(
			"com.ixlatra.**;com.renrilin.**;java.**;sun.util.calendar.ZoneInfo;com.google.protobuf.*;!*");

	/**
	 * Serialize the object and gzip the bytes.
	 */
	public static byte[] compressObject(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/**
	 * The object that compressObject wrote into the bytes.
	 */
	public static Object uncompressObject(byte[] bytes) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
			in.setObjectInputFilter(OBJECT_CLASSES);
			return in.readObject();
		}
	}

	/**
	 * Gzip the bytes.
	 */
	public static byte[] compressGzip(byte[] bytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
			gzip.write(bytes);
		}
		return out.toByteArray();
	}

	public static byte[] decompressGzip(byte[] bytes) throws IOException {
		return uncompress(bytes, 0, bytes.length);
	}

	/**
	 * Gunzip length bytes of the array from offset.
	 */
	public static byte[] uncompress(byte[] bytes, int offset, int length) throws CompressionIOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes, offset, length))) {
			ByteArrayOutputStream out = new ByteArrayOutputStream(length * 2);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new CompressionIOException("Unable to gunzip " + length + " bytes, e=" + e, e);
		}
	}

	/**
	 * Tell if the remaining bytes start with the gzip magic number; the buffer's position does not move.
	 */
	public static boolean isGzip(ByteBuffer buffer) {
		int pos = buffer.position();
		return buffer.remaining() >= 2 && (buffer.get(pos) & 0xff) == 0x1f && (buffer.get(pos + 1) & 0xff) == 0x8b;
	}

	/**
	 * The most bytes deflating the given number of bytes can give (zlib's bound).
	 */
	public static int getDeflateOutputLength(int length) {
		return length + (length >> 12) + (length >> 14) + (length >> 25) + 13;
	}

	/**
	 * Deflate the remaining bytes; the result is ready to be read.
	 */
	public static ByteBuffer deflate(ByteBuffer input) {
		return deflate(input, Deflater.DEFAULT_COMPRESSION);
	}

	public static ByteBuffer compressZlibWithBestSpeed(ByteBuffer input) {
		return deflate(input, Deflater.BEST_SPEED);
	}

	private static ByteBuffer deflate(ByteBuffer input, int level) {
		Deflater deflater = new Deflater(level);
		try {
			deflater.setInput(input.duplicate());
			deflater.finish();
			ByteBuffer output = ByteBuffer.allocate(getDeflateOutputLength(input.remaining()));
			while (!deflater.finished()) {
				deflater.deflate(output);
			}
			output.flip();
			return output;
		} finally {
			deflater.end();
		}
	}

	/**
	 * Inflate the remaining bytes; the result is ready to be read.
	 */
	public static ByteBuffer inflate(ByteBuffer input) throws CompressionIOException {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(input.duplicate());
			ByteBuffer output = ByteBuffer.allocate(Math.max(input.remaining() * 4, 1024));
			while (!inflater.finished()) {
				if (!output.hasRemaining()) {
					ByteBuffer larger = ByteBuffer.allocate(output.capacity() * 2);
					output.flip();
					larger.put(output);
					output = larger;
				}
				if (inflater.inflate(output) == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new CompressionIOException("Truncated deflate data, " + input.remaining() + " bytes", null);
				}
			}
			output.flip();
			return output;
		} catch (DataFormatException e) {
			throw new CompressionIOException("Invalid deflate data, " + input.remaining() + " bytes, e=" + e, e);
		} finally {
			inflater.end();
		}
	}
}
