package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugRuntimeException;


/**
 * Block Records for the Block Manifest File (.BMF)
 */
public class BlockRecord {

    /**
     * isRemoved treats any state at or below REMOVED as removed, so COMPACTED (-3) counts as
     * removed too. KEEP_1 and KEEP_2 are the only keep states.
     */
    public static interface State {
        byte KEEP_1 = (byte) 1;
        byte KEEP_2 = (byte) 2;
        byte DEFAULT = (byte) 0;
        byte REMOVED = (byte) -2;
        byte COMPACTED = (byte) -3;
    }

    /** Special block number meaning the block record does not exist */
    protected static final long DOES_NOT_EXIST = -1;

    /**
     * Special position number meaning the real position is *not* specified. The position must be otherwise computed
     * externally (e.g. header + (recordNum * RECORD_LEN)).
     */
    public static final long POSITION_UNSPECIFIED = -1;

    /**
     * This position marks a record as removed whatever its state. setBdfPosition rejects it, so it
     * can only be set through the constructor or removed().
     */
    public static final long POSITION_REMOVED = -2;

    // block number of a record or -1 meaning block record does not exist
    private long blockNumber = DOES_NOT_EXIST;

    // the position at which the block begins in the block data file(.BDF) (if < 0 then unspecified)
    private long bdfPosition = POSITION_UNSPECIFIED;

    // byte flag for various states (see State)
    private byte state = State.DEFAULT;

    public BlockRecord(long blockNumber, long bdfPosition, byte state) {
        this.blockNumber = blockNumber;
        this.bdfPosition = bdfPosition;
        this.state = state;
    }

    /**
     * Any block number of 0 or above exists. Only negatives, such as DOES_NOT_EXIST, do not.
     */
    public boolean exists() {
        return blockNumber > DOES_NOT_EXIST;
    }

    /* ----[ block number accessors ]---- */
    public long getBlockNumber() {
        return blockNumber;
    }

    public void setBlockNumber(long blockNumber) {
        this.blockNumber = blockNumber;
    }

    public boolean isRemoved() {
        // Either marker alone is enough, so a record can be removed while its state still says
        // DEFAULT.
        return state <= State.REMOVED || bdfPosition == POSITION_REMOVED;
    }

    /* ----[ bdf position ]---- */

    public long getBdfPosition() {
        return bdfPosition;
    }

    /**
     * Sets the block data file (.BDF) position. Any negative position is invalid and will throw a
     * {@linkplain DebugRuntimeException}.
     * 
     * @param bdfPosition
     */
    public final void setBdfPosition(long bdfPosition) {
        // Position must be zero or greater; otherwise it's invalid!!
        if (bdfPosition < 0) {
            throw new DebugRuntimeException("INVALID BDF POSITION!!! bdfPosition=" + bdfPosition);
        }
        this.bdfPosition = bdfPosition;
    }

    /* ----[ state ]---- */
    public byte getState() {
        return state;
    }

    public void setState(byte state) {
        this.state = state;
    }

    /**
     * Sets both removal markers, so the record stays removed even if one of them is later changed.
     */
    public void removed() {
        this.state = State.REMOVED;
        this.bdfPosition = POSITION_REMOVED;
    }

    public static boolean isKeepState(byte state) {
        return state == State.KEEP_1 || state == State.KEEP_2;
    }

    /* ====[ block record helper methods ]==== */

    /**
     * Creates a new removed block
     */
    public static BlockRecord newRemovedBlock(long blockNumber) {
        return new BlockRecord(blockNumber, POSITION_REMOVED, State.REMOVED);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("BlockRecord[");
        buffer.append("blockNumber = ").append(blockNumber);
        buffer.append(", bdfPosition = ").append(bdfPosition);
        buffer.append(", state = ").append(state);
        buffer.append(", isRemoved = ").append(isRemoved());
        buffer.append("]");
        return buffer.toString();
    }

    /**
     * Comma-separated block number, position and state, e.g. "7,4096,0" or "7,-2,-2" for a removed
     * record.
     */
    public String toBMFRecordString() {
        StringBuilder b = new StringBuilder();
        b.append(blockNumber);
        b.append(",").append(bdfPosition);
        b.append(",").append(state);
        return b.toString();
    }
}
