/*
 * Holds one recorded state of a source file (timestamp, last-modified time, length, MD5 checksum
 * and a file-type byte) and converts it to and from three forms: a 41-byte big-endian record, a
 * comma-separated text line and a LegacyStructure.Version protobuf message. The File and FileStat
 * constructors capture file attributes but leave the checksum null, so setSourceChecksum must run
 * before compareTo meets equal timestamps or before populateReportEntry is called. deleted()
 * records a deletion in place by swapping in the DELETED checksum, which isDeleted then tests for.
 * Each file-type predicate delegates to FileStat on the stored byte.
 */
package com.renrilin.backup.manifest;

import com.renrilin.archive.IBasicVersion;
import com.renrilin.crypto.MD5Value;
import com.renrilin.messaging.IMessageItem;
import com.renrilin.messaging.MessageSizeEstimator;
import com.renrilin.os.file.FileStat;
import com.renrilin.protos.shared.legacy.LegacyStructure;
import com.renrilin.proto.api.IProtobufSerializable;
import com.renrilin.proto.api.ProtoException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A single version of a source file: its timestamp, last modified time, length, checksum and file type. Serializable
 * through Java serialization, a fixed-length byte record and protobuf.
 */
public class Version implements IBasicVersion, Comparable<Version>, Serializable, IProtobufSerializable, IMessageItem {

	private static final long serialVersionUID = -5949771809843897284L;

	/**
	 * Checksum value that marks a version as deleted.
	 */
	public static final MD5Value DELETED = new MD5Value(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 });
	/**
	 * The fields add up to 16 + 8 + 8 + 8 + 1 = 41 bytes. toVersionBytes writes the three longs
	 * before the checksum, so on the wire the order is timestamp, last modified, length, checksum,
	 * type.
	 */
	public static final int RECORD_LENGTH = 16 /* md5 */ + 8 /* timestamp */ + 8 /* source length */+ 8/* last modified */+ 1/* file type */;
	/**
	 * -1 is the value left by the no-argument constructor and by copies of such an instance; every
	 * other constructor overwrites it.
	 */
	private long timestamp = -1;
	/** Attributes of the source file at this version */
	private long sourceLastModified;
	private long sourceLength;
	private MD5Value sourceChecksum;
	private byte fileType;

	public Version() {
	}

	public Version(long timestamp, long sourceLastModified, long sourceLength, MD5Value sourceChecksum, byte fileType) {
		this.timestamp = timestamp;
		this.sourceLastModified = sourceLastModified;
		this.sourceLength = sourceLength;
		this.sourceChecksum = sourceChecksum;
		this.fileType = fileType;
	}

	/**
	 * Length is read only for regular or resource files, so directories, symlinks and special
	 * files keep a length of 0; the checksum stays null.
	 */
	public Version(long timestamp, File sourceFile) {
		this.timestamp = timestamp;
		this.sourceLastModified = sourceFile.lastModified();
		this.fileType = FileStat.getFileType(sourceFile);
		if (FileStat.isFile(this.fileType) || FileStat.isResourceFile(this.fileType)) {
			this.sourceLength = sourceFile.length();
		}
	}

	public Version(long timestamp, FileStat fileStat) {
		this.timestamp = timestamp;
		this.sourceLastModified = fileStat.lastModified();
		this.fileType = fileStat.getFileType();
		if (fileStat.isFile() || fileStat.isResourceFile()) {
			this.sourceLength = fileStat.length();
		}
	}

	/**
	 * The copy shares the same MD5Value reference as the original rather than duplicating it.
	 */
	public Version(Version another) {
		this.timestamp = another.timestamp;
		this.sourceLastModified = another.sourceLastModified;
		this.sourceLength = another.sourceLength;
		this.sourceChecksum = another.sourceChecksum;
		this.fileType = another.fileType;
	}

	public Version(byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	/**
	 * Reads the record at the buffer's current position using data format 2.
	 */
	public Version(ByteBuffer buf) {
		this(2, buf);
	}

	/**
	 * Consumes exactly one record, in the same field order that toVersionBytes writes. Afterwards
	 * the buffer sits at the next record, so callers can read records back to back; fewer than 41
	 * remaining bytes cause a BufferUnderflowException.
	 */
	public Version(int dataFormatVersion, ByteBuffer buf) {
		this.timestamp = buf.getLong();
		this.sourceLastModified = buf.getLong();
		this.sourceLength = buf.getLong();
		this.sourceChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));
		this.fileType = buf.get();
	}

	@Override
	public long getVersionTimestamp() {
		return getTimestamp();
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setSourceLastModified(long sourceLastModified){
		this.sourceLastModified = sourceLastModified;
	}

	public long getSourceLastModified() {
		return sourceLastModified;
	}

	@Override
	public long getSourceLength() {
		return sourceLength;
	}

	public MD5Value getSourceChecksum() {
		return this.sourceChecksum;
	}

	public void setSourceChecksum(MD5Value sourceChecksum) {
		this.sourceChecksum = sourceChecksum;
	}
	
	public void updateSourceLength(long sourceLength){
		this.sourceLength = sourceLength;
	}

	@Override
	public boolean isDeleted() {
		// A null checksum is not treated as deleted, because is() returns false for a null value.
		return is(sourceChecksum, DELETED);
	}

	protected boolean is(MD5Value value, MD5Value type) {
		return value != null && value.equals(type);
	}

	/**
	 * Rewrites this instance as a tombstone at the given time. The file type is kept, and the
	 * last-modified time is set equal to the deletion timestamp.
	 */
	public void deleted(long timestamp) {
		this.timestamp = timestamp;
		this.sourceChecksum = DELETED;
		this.sourceLength = 0;
		this.sourceLastModified = timestamp;
	}

	public byte getFileType() {
		return this.fileType;
	}

	void setFileType(byte fileType) {
		this.fileType = fileType;
	}

	public boolean isFile() {
		return FileStat.isFile(this.fileType);
	}

	@Override
	public boolean isDirectory() {
		return FileStat.isDirectory(this.fileType);
	}

	public boolean isSymlink() {
		return FileStat.isSymlink(this.fileType);
	}

	public boolean isResourceFile() {
		return FileStat.isResourceFile(this.fileType);
	}

	public boolean isSpecialFile() {
		return FileStat.isSpecialFile(this.fileType);
	}

	@Override
	public int compareTo(Version another) {
		final long tz1 = this.getTimestamp(), tz2 = another.getTimestamp();
		int compare = ((tz1 < tz2) ? -1 : ((tz1 == tz2) ? 0 : 1));
		if (compare == 0) {
			compare = this.getSourceChecksum().compareTo(another.getSourceChecksum());
		}
		return compare;
	}

	/**
	 * Appends one record at the buffer's position and advances it by 41 bytes; the buffer needs
	 * that much space left.
	 */
	public final void toVersionBytes(ByteBuffer buf) {
		buf.putLong(this.timestamp);
		buf.putLong(this.sourceLastModified);
		buf.putLong(this.sourceLength);
		buf.put(MD5Value.toNullBytes(this.sourceChecksum));
		buf.put(this.fileType);
	}

	public int toVersionBytesLength() {
		return RECORD_LENGTH;
	}

	public final byte[] toVersionBytes() {
		// The buffer is allocated at exactly RECORD_LENGTH, so array() returns the whole record
		// with no slack.
		ByteBuffer buf = ByteBuffer.allocate(RECORD_LENGTH);
		toVersionBytes(buf);
		return buf.array();
	}

	/**
	 * The result holds byte[] elements in the collection's iteration order. A null collection
	 * yields an empty array.
	 */
	public static Object[] toBytes(Collection<Version> versions) {
		final Object[] byteArrays = new Object[versions == null ? 0 : versions.size()];
		if (versions != null) {
			int i = 0;
			for (Version version : versions) {
				byteArrays[i] = version.toVersionBytes();
				i++;
			}
		}
		return byteArrays;
	}

	public static List<Version> fromBytes(Object[] byteArrays) {
		final List<Version> versions = new ArrayList<Version>(byteArrays.length);
		fromBytesToTarget(byteArrays, versions);
		return versions;
	}

	/**
	 * Each element must be a byte[] holding a full record, or the cast throws ClassCastException.
	 * A null array fails with a NullPointerException.
	 */
	public static void fromBytesToTarget(Object[] byteArrays, Collection<Version> target) {
		for (Object element : byteArrays) {
			final byte[] byteArray = (byte[]) element;
			target.add(new Version(byteArray));
		}
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("Version");
		buffer.append("[timestamp = ").append(this.timestamp);
		buffer.append(", sourceLastModified = ").append(this.sourceLastModified);
		buffer.append(", sourceLength = ").append(this.sourceLength);
		buffer.append(", sourceChecksum = ").append(this.sourceChecksum);
		buffer.append(", fileType = ").append(this.fileType);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Produces the five fields separated by commas with no brackets, for example
	 * "100,90,2048,<checksum>,1". A null checksum is printed as "null".
	 */
	public String toFMFRecordString() {
		final StringBuffer buffer = new StringBuffer();
		// timestamp
		buffer.append(this.timestamp);
		buffer.append(",");
		// sourceLastModified
		buffer.append(this.sourceLastModified);
		buffer.append(",");
		// sourceLength
		buffer.append(this.sourceLength);
		buffer.append(",");
		// sourceChecksum
		buffer.append(this.sourceChecksum);
		buffer.append(",");
		// fileType
		buffer.append(this.fileType);
		return buffer.toString();
	}

	/**
	 * Only fields present in the message overwrite this instance; absent fields keep their current
	 * values. An empty fileType bytes field leaves the type unchanged. A null message or one of
	 * another type throws ProtoException.
	 */
	public void fromProtobuf(Message message) throws ProtoException {
		if (message != null && message instanceof LegacyStructure.Version) {
			LegacyStructure.Version protoMessage = (LegacyStructure.Version) message;

			if (protoMessage.hasTimeStamp()) {
				this.timestamp = protoMessage.getTimeStamp();
			}
			if (protoMessage.hasSourceLastModified()) {
				this.sourceLastModified = protoMessage.getSourceLastModified();
			}
			if (protoMessage.hasSourceLength()) {
				this.sourceLength = protoMessage.getSourceLength();
			}
			if (protoMessage.hasSourceChecksum()) {
				this.sourceChecksum = new MD5Value(protoMessage.getSourceChecksum().toByteArray());
			}
			if (protoMessage.hasFileType() && protoMessage.getFileType().size() > 0) {
				this.fileType = protoMessage.getFileType().byteAt(0);
			}

		} else {
			throw new ProtoException("Could not deserialize " + this.getClass().getName() + ". The incoming protobuf message is invalid.");
		}

	}

	public Message toProtobuf() {
		LegacyStructure.Version.Builder builder = LegacyStructure.Version.newBuilder();
		builder.setTimeStamp(this.timestamp);
		builder.setSourceLastModified(this.sourceLastModified);
		builder.setSourceLength(this.sourceLength);
		// The checksum field is left unset when there is no checksum, and the instance
		// fromProtobuf then keeps whatever checksum it already had.
		if (this.sourceChecksum != null)
			builder.setSourceChecksum(ByteString.copyFrom(this.sourceChecksum.array()));
		builder.setFileType(ByteString.copyFrom(new byte[] { this.fileType }));

		// The attribute flags are derived from the type byte and only written. Neither
		// fromProtobuf reads them back.
		LegacyStructure.FileAttributes.Builder fileAttrBuilder = LegacyStructure.FileAttributes.newBuilder();
		fileAttrBuilder.setIsFile(this.isFile());
		fileAttrBuilder.setIsDirectory(this.isDirectory());
		fileAttrBuilder.setIsSymlink(this.isSymlink());
		fileAttrBuilder.setIsResourceFile(this.isResourceFile());
		fileAttrBuilder.setIsSpecialFile(this.isSpecialFile());
		assert fileAttrBuilder.isInitialized();
		builder.setFileAttributes(fileAttrBuilder.build());

		assert builder.isInitialized();

		return builder.build();
	}

	/**
	 * The presence checks run only when assertions are enabled. Without them, a missing or empty
	 * fileType makes byteAt(0) throw IndexOutOfBoundsException.
	 */
	public static Version fromProtobuf(LegacyStructure.Version proto) throws AssertionError {
		assert proto.hasTimeStamp();
		assert proto.hasSourceLastModified();
		assert proto.hasSourceLength();
		assert proto.hasSourceChecksum();
		assert proto.hasFileType();

		long timestamp = proto.getTimeStamp();
		long sourceLastModified = proto.getSourceLastModified();
		long sourceLength = proto.getSourceLength();
		MD5Value sourceChecksum = new MD5Value(proto.getSourceChecksum().toByteArray());
		byte fileType = proto.getFileType().byteAt(0);

		return new Version(timestamp, sourceLastModified, sourceLength, sourceChecksum, fileType);
	}

	public void populateReportEntry(FMFReportEntry.FMFReportEntryBuilder info) {
		// Calls toString on the checksum, so it needs a non-null checksum.
		info.setTimestamp(this.timestamp).setSourceLastModified(this.sourceLastModified).setSourceLength(this.sourceLength).setSourceChecksum(this.sourceChecksum.toString()).setFileType(this.fileType);
	}

	public int getMessageItemSizeEstimate() {
		// A base of 16 is added to the per-field sizes that MessageSizeEstimator reports.
		int size = 16;
		size += MessageSizeEstimator.sizeOf(Long.valueOf(this.timestamp));
		size += MessageSizeEstimator.sizeOf(Long.valueOf(this.sourceLastModified));
		size += MessageSizeEstimator.sizeOf(Long.valueOf(this.sourceLength));
		size += MessageSizeEstimator.sizeOf(this.sourceChecksum);
		size += MessageSizeEstimator.sizeOf(Byte.valueOf(this.fileType));

		return size;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Version version = (Version) o;
		return timestamp == version.timestamp && sourceLastModified == version.sourceLastModified && sourceLength == version.sourceLength && fileType == version.fileType && Objects.equals(sourceChecksum, version.sourceChecksum);
	}

	@Override
	public int hashCode() {
		return Objects.hash(timestamp, sourceLastModified, sourceLength, sourceChecksum, fileType);
	}

}
