/*
 * Lets common code reach the running application's own computer, other computers by guid and its
 * backup manager without depending on the concrete app class; only getPeer() has a default.
 */
package com.ixlatra.common;

import com.ixlatra.common.peer.AbstractPeerController;
import com.renrilin.backup.IBackupManager;

/**
 * The backup application as the common code sees it: this computer, the computers it knows, and
 * its backup manager.
 */
public interface IBackupApp {

    long getMyGuid();

    Computer getMyComputer();

    /**
     * Null when the computer is not known.
     */
    Computer getComputer(long guid);

    /**
     * True when this computer accepts connections from other computers backing up to it.
     */
    boolean isListenForBackup();

    IBackupManager getBackup();

    /** The app code this program gives the authority at login (CPConstant.AppCode). */
    String getAppCode();

    /** The peer controller (the peers and the authority); null while the app runs none. */
    default AbstractPeerController getPeer() {
        // Returning null by default means implementations without a peer controller need not
        // override it, and callers must check for null.
        return null;
    }
}
