/*
 * Carries an immutable snapshot of lstat fields; uid, gid and mode are kept as raw ints.
 */
package com.renrilin.jna.types;

import java.util.Date;

/**
 * What lstat tells of a file: its status change time, owner, group and mode (type and permission bits).
 */
public class Stat {

    private final Date ctime;
    private final int uid;
    private final int gid;
    private final int mode;

    /**
     * ctime is kept as given rather than copied, and getCtime returns that same Date object.
     */
    public Stat(Date ctime, int uid, int gid, int mode) {
        this.ctime = ctime;
        this.uid = uid;
        this.gid = gid;
        this.mode = mode;
    }

    public Date getCtime() {
        return ctime;
    }

    public int getUid() {
        return uid;
    }

    public int getGid() {
        return gid;
    }

    public int getMode() {
        return mode;
    }
}
