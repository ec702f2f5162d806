/*
 * Base for queued transfer work tied to one session and transfer id. getId joins the work name and
 * the transfer id, and isValid is false once the session is null or closed. Every instance reports
 * priority 0 unless a subclass overrides getPriority.
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.messaging.Session;
import com.renrilin.queue.ABackgroundWork;

/**
 * Work of the serving side of a transfer, run on the file transfer queue for as long as the requesting session is
 * open.
 */
public abstract class AFileTransferWork extends ABackgroundWork {

    private final Session session;

    private final long transferId;

    public AFileTransferWork(String workName, Session session, long transferId) {
        super(workName);
        this.session = session;
        this.transferId = transferId;
    }

    @Override
    public String getId() {
        // For a work named list with transfer id 42, the id is list-42.
        return getWorkName() + "-" + transferId;
    }

    public boolean isValid() {
        return session != null && !session.isClosed();
    }

    public int getPriority() {
        return 0;
    }
}
