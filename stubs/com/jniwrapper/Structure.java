package com.jniwrapper;

import com.sun.jna.Pointer;

/**
 * Stand-in for JNIWrapper's Structure: members laid out in order, each at its natural alignment, as a C struct.
 */
public class Structure extends Parameter {

    private Parameter[] members = new Parameter[0];
    private long[] offsets = new long[0];
    private int length;
    private int alignment = 1;

    protected void init(Parameter[] members) {
        this.members = members.clone();
        this.offsets = new long[members.length];
        long offset = 0;
        for (int i = 0; i < members.length; i++) {
            int align = members[i].getAlignment();
            alignment = Math.max(alignment, align);
            offset = (offset + align - 1) / align * align;
            offsets[i] = offset;
            offset += members[i].getLength();
        }
        length = (int) ((offset + alignment - 1) / alignment * alignment);
    }

    @Override
    public int getLength() {
        return length;
    }

    @Override
    protected int getAlignment() {
        return alignment;
    }

    @Override
    protected void write(Pointer memory, long offset) {
        for (int i = 0; i < members.length; i++) {
            members[i].write(memory, offset + offsets[i]);
        }
    }

    @Override
    protected void read(Pointer memory, long offset) {
        for (int i = 0; i < members.length; i++) {
            members[i].read(memory, offset + offsets[i]);
        }
    }
}
