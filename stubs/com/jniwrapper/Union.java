package com.jniwrapper;

import com.sun.jna.Pointer;

/**
 * Stand-in for JNIWrapper's Union: members sharing one place in memory, as large as the largest. The first member is
 * written; every member is read.
 */
public class Union extends Parameter {

    private final Parameter[] members;

    public Union(Parameter[] members) {
        this.members = members.clone();
    }

    @Override
    public int getLength() {
        int length = 0;
        for (Parameter member : members) {
            length = Math.max(length, member.getLength());
        }
        return length;
    }

    @Override
    protected int getAlignment() {
        int alignment = 1;
        for (Parameter member : members) {
            alignment = Math.max(alignment, member.getAlignment());
        }
        return alignment;
    }

    @Override
    protected void write(Pointer memory, long offset) {
        members[0].write(memory, offset);
    }

    @Override
    protected void read(Pointer memory, long offset) {
        for (Parameter member : members) {
            member.read(memory, offset);
        }
    }

    @Override
    public String toString() {
        return members[0].toString();
    }
}
