/*
 * A response holding one data block as a byte array, with the compressed flag and weak checksum
 * the sender set. fromBytes rebuilds it from a compressed serialized form: it takes the request
 * id, copies the fields through the fromObject chain, then loads the message context.
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.messaging.message.IResponseMessage;

import java.nio.ByteBuffer;

/**
 * One block of a file's data, sent as a reply to the file's request; many come for one request, so reading one
 * leaves the request's context for the next (FileTransferResponseMessage ends them). The weak checksum is of the
 * uncompressed block.
 */
public class FileTransferDataMessage extends AFileTransferResponseMessage {

    private static final long serialVersionUID = 8612964438057926841L;

    private boolean compressed;
    private int weakChecksum;
    private byte[] data;

    public FileTransferDataMessage() {
    }

    public FileTransferDataMessage(byte protocolVersion, long requestId, long transferId, boolean compressed,
            int weakChecksum, ByteBuffer buf) {
        super(protocolVersion, transferId);
        setRequestId(requestId);
        this.compressed = compressed;
        this.weakChecksum = weakChecksum;
        // Copies exactly the remaining bytes through a duplicate, so the caller's buffer keeps its
        // position: a buffer at position 10 with limit 4106 gives 4096 bytes.
        this.data = new byte[buf.remaining()];
        buf.duplicate().get(this.data);
    }

    public boolean isCompressed() {
        return compressed;
    }

    public int getWeakChecksum() {
        return weakChecksum;
    }

    public ByteBuffer getDataBuffer() {
        // Wraps the array without copying, so writing into the returned buffer changes this
        // message's data.
        return ByteBuffer.wrap(data);
    }

    @Override
    public void fromObject(Object obj) {
        super.fromObject(obj);
        final FileTransferDataMessage msg = (FileTransferDataMessage) obj;
        this.compressed = msg.compressed;
        this.weakChecksum = msg.weakChecksum;
        // Shares the other message's array rather than copying it.
        this.data = msg.data;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        try {
            final Object uncompressed = CompressUtility.uncompressObject(bytes);
            // The request id is set before fromObject, and the context is loaded last, once every
            // field is in place.
            this.requestId = ((IResponseMessage) uncompressed).getRequestId();
            fromObject(uncompressed);
            loadMessageContext();
        } catch (Throwable e) {
            throw new DebugRuntimeException("Unable to deserialize " + getClass().getSimpleName() + ", " + e.getMessage(), e,
                    new Object[] { this });
        }
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
