/*
 * Client message that stores a file's SecureFileVersion and its VersionData on the server,
 * optionally with the file path. The byte form is the secure file version, then the version data,
 * then, only when a path is set, a four-byte length and the path's UTF-8 bytes. length sizes
 * exactly this layout, so toBytes and length must change together.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.manifest.MaxBlockInfoLengthExceededException;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.ASecureFileVersionMessage;
import com.renrilin.backup.message.ISecureBackupClientMessage;
import com.renrilin.messaging.mde.MessageGroup;
import com.renrilin.messaging.mde.MessageGroupType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Sets the new security key + version data (aka manifest) for backed up file on server.
 */
@MessageGroup(MessageGroupType.BACKUP)
public final class SaveBackupFileMessage extends ASecureFileVersionMessage implements ISecureBackupClientMessage {

	private static final long serialVersionUID = 6529207436614857631L;

	private VersionData versionData;
	private String path;
	
	/** empty constructor for deserialization **/
	public SaveBackupFileMessage() {
	}

	public SaveBackupFileMessage(SecureFileVersion fileVersion, VersionData versionData) {
		super(fileVersion);
		this.versionData = versionData;
	}
	
	/**
	 * @param fileVersion the secure file version
	 * @param versionData version data
	 * @param path the path of the file saved
	 */
	public SaveBackupFileMessage(SecureFileVersion fileVersion, VersionData versionData, String path) {
		this(fileVersion, versionData);
		this.path = path;
	}
	
	/**
	 * @return version data
	 */
	public VersionData getVersionData() {
		return versionData;
	}

	/**
	 * @return optional file path if present
	 */
	public Optional<String> getPath() {
		return Optional.ofNullable(this.path);
	}
    
    /**
     * Recreates object for byte array created by <code>toBytes</code>
     * @param bytes byte array created by <code>toBytes</code>
     * @see #toBytes
     */
	@Override
    public void fromBytes(byte[] bytes) {
        final ByteBuffer buf = ByteBuffer.wrap(bytes);

        // Both parts read from one shared buffer, so each must consume exactly its own bytes for
        // the next part and the path check to line up.
        this.fileVersion = new SecureFileVersion(buf);
        try {
            this.versionData = new VersionData(2, buf);
        } catch (MaxBlockInfoLengthExceededException e) {
            // A block info overflow surfaces as IllegalArgumentException carrying the file
            // version's text.
            throw new IllegalArgumentException(String.format("Maximum allowed blockInfo size exceeded. SecureFileVersion=%s", fileVersion.toString()), e);
        }
        // Leftover bytes are taken as the path; a message written without a path ends here, and
        // getPath then returns empty.
        if(buf.hasRemaining()) {
        	// The length must be non-negative and fit in what is left; for example, 10 with only 6
        	// bytes remaining throws before any bytes are taken.
        	int pathLength = buf.getInt();
        	//just a sanity check
        	if(pathLength < 0 || buf.remaining() < pathLength) {
        		throw new IllegalArgumentException(String.format("Remaining buffer length too small to contain the indicated path. pathLength=%d, remaining bytes=%d", pathLength, buf.remaining()));
        	}
        	byte[] pathBytes = new byte[pathLength];
        	buf.get(pathBytes);
        	this.path = new String(pathBytes, StandardCharsets.UTF_8);        	
        }
    }
    
    /**
     * Creates byte representation of this instance
     * @return byte representation of this instance
     * @see #fromBytes
     */
	@Override
    public byte[] toBytes() {
        // length must match what is written below exactly, because the buffer is allocated at that
        // size and an overrun throws BufferOverflowException.
        final int len = length();
        final ByteBuffer buf = ByteBuffer.allocate(len);
        this.fileVersion.toBytes(buf, true);
        this.versionData.toVersionDataBytes(buf);
        if(this.path != null) {
        	final byte[] pathBytes = this.path.getBytes(StandardCharsets.UTF_8);
        	buf.putInt(pathBytes.length);
        	buf.put(pathBytes);
        }
        buf.flip();
        return buf.array();
    }
	
	@Override
	public int length() {
		// The path adds its UTF-8 byte count plus 4 for the length prefix; for example, "a/é"
		// encodes to 4 bytes and adds 8.
		return this.fileVersion.toBytesLength(true) + this.versionData.toVersionDataBytesLength() + (this.path != null ? (this.path.getBytes(StandardCharsets.UTF_8).length + 4) : 0);
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	@Override
	public int getMessageSizeEstimate() {
		return 16 + (length());
	}
}
