/*
 * Carries a numeric type id paired with a class, encoded as the text "id|fully.qualified.Name".
 * Decoding resolves the name without initializing the class and keeps it only if it implements
 * IMessage; anything else leaves type null.
 */
package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IPriorityMessage;
import com.renrilin.messaging.MessageSizeEstimator;

import java.util.StringTokenizer;

/**
 * Informs the recipient that the object for the given id is of a particular
 * class.
 *
 */
public class ClassMessage extends Message implements IPriorityMessage {

    private static final long serialVersionUID = -6887889616457138077L;

    public static final short REMOTE_ID = -32669;

    private static final String DELIM = "|";

    private long typeId;

    private Class<?> type;

    public ClassMessage() {
    }

    public ClassMessage(final long remoteId, final Class<?> type) {
        this.typeId = remoteId;
        this.type = type;
    }

    @Override
    public byte[] toBytes() {
        // typeId is cast to short before printing, so only values in short range round-trip; for
        // example 70000 is written as 4464.
        return ("" + (short) typeId + DELIM + type.getName()).getBytes();
    }

    public Class<?> getType() {
        return this.type;
    }

    public long getTypeId() {
        return this.typeId;
    }

    @Override
    public void fromBytes(final byte[] bytes) {
        final String all = new String(bytes);
        final StringTokenizer tok = new StringTokenizer(all, DELIM);

        // Input "12|com.x.Foo" gives typeId 12 and className "com.x.Foo". A missing token throws
        // NoSuchElementException and a non-numeric id throws NumberFormatException, and neither is
        // caught here.
        this.typeId = Long.parseLong(tok.nextToken());
        final String className = tok.nextToken();
        try {
            // Passing false loads the class without running its static initializers, and only
            // IMessage subtypes are kept, so a name such as java.lang.String yields null.
            final Class<?> resolved = Class.forName(className, false, ClassMessage.class.getClassLoader());
            this.type = IMessage.class.isAssignableFrom(resolved) ? resolved : null;
        } catch (final Exception e) {
            this.type = null;
        }
    }

    @Override
    public long getRemoteId() {
        return REMOTE_ID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("typeId = ").append(this.typeId);
        buffer.append(", type = ").append(this.type);
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public int getMessageSizeEstimate() {
        // The estimate is a base of 16 plus the estimator's sizes for the id, the delimiter and
        // the class.
        final int size = 16 + MessageSizeEstimator.sizeOf(this.typeId) + MessageSizeEstimator.sizeOf(DELIM) + MessageSizeEstimator.sizeOf(this.type);
        return size;
    }

}
