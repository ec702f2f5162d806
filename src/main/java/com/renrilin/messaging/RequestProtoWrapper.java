/*
 * Adds a request id to the protobuf wrapper. The id is written through the write and read hooks
 * ahead of the class name, so it survives the trip. reply builds a ResponseProtoWrapper stamped
 * with the same id, which lets the requesting side find the context it stored.
 */
package com.renrilin.messaging;

import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.utils.UniqueId;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A protobuf request (ProtoFactory wraps a message whose name ends in Request or RequestMessage so): it carries its
 * own request id, which the answering ResponseProtoWrapper carries back, so the requesting session finds the context
 * (e.g. a BlockingRequester) it stored for the request.
 */
public class RequestProtoWrapper extends ProtoWrapper implements IRequestMessage {

    private static final long serialVersionUID = 1L;

    public static final long REMOTE_ID = -32671;

    /**
     * Each new instance draws a fresh id. For a received request, read then overwrites it with the
     * sender's id before reply can use it.
     */
    private long requestId = UniqueId.generateId();

    protected RequestProtoWrapper() {
    }

    public RequestProtoWrapper(com.google.protobuf.Message proto) {
        super(proto);
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    @Override
    public long getRemoteId() {
        return REMOTE_ID;
    }

    /**
     * Answers this request on the session it came on with the response, which takes this request's id.
     */
    public void reply(com.google.protobuf.Message response) throws MessageException {
        ResponseProtoWrapper wrapper = new ResponseProtoWrapper(response);
        // Copying the id is what lets the response be matched to this request on the requesting
        // side.
        wrapper.setRequestId(requestId);
        reply(wrapper);
    }

    @Override
    protected void write(DataOutputStream out) throws IOException {
        // Eight bytes, written before anything else the base class writes, and read back in the
        // same position.
        out.writeLong(requestId);
    }

    @Override
    protected void read(DataInputStream in) throws IOException {
        requestId = in.readLong();
    }
}
