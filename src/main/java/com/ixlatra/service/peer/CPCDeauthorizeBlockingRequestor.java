/*
 * Sends a deauthorize request for this computer through BlockingRequester and waits for the
 * answer, on whatever thread runs it. Whether the computer then deauthorizes itself depends on the
 * answer and on cpcRequired. Both the request and the local deauthorize carry the same new guid.
 */
package com.ixlatra.service.peer;

import com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeResponseMessage;
import com.ixlatra.common.peer.BlockingRequester;
import com.ixlatra.service.CPService;

import java.util.logging.Logger;

/**
 * Asks the authority to deauthorize this computer (the commands deauthorize and guid), on its own thread, and waits
 * for the answer; then this computer deauthorizes itself (onto the new guid, when one is given). When the authority
 * does not answer, or refuses, the computer deauthorizes itself anyway unless the authority is required.
 */
public class CPCDeauthorizeBlockingRequestor
        extends BlockingRequester<CPCDeauthorizeRequestMessage, CPCDeauthorizeResponseMessage> implements Runnable {

    private static final Logger log = Logger.getLogger(CPCDeauthorizeBlockingRequestor.class.getName());

    private final CPService app;
    /**
     * May be null when no new guid is to be taken; it is passed on unchanged to the request and to
     * app.deauthorize.
     */
    private final Long newGuid;
    private final boolean cpcRequired;

    public CPCDeauthorizeBlockingRequestor(CPService app, Long newGuid, boolean deactivate, boolean cpcRequired) {
        // The authority's connection is taken from the peer controller here, so app.getPeer() must
        // not be null when the requester is built. The request carries the new guid and the
        // deactivate flag.
        super(app.getPeer().getCPC(), new CPCDeauthorizeRequestMessage(newGuid, deactivate));
        this.app = app;
        this.newGuid = newGuid;
        this.cpcRequired = cpcRequired;
    }

    public void run() {
        // With no recipient (kept by BlockingRequester) nothing is sent, and the outcome is the
        // same as a request the authority never answered.
        final CPCDeauthorizeResponseMessage response = recipient != null ? sendAndBlock() : null;
        final String reason = "Deauthorize requested from the CPC, newGuid=" + newGuid;
        // Only a response that reports success counts as the authority's confirmation.
        if (response != null && response.isSuccess()) {
            app.deauthorize(newGuid, false, null, reason);
        } else if (!cpcRequired) {
            log.info("CPC did not confirm the deauthorize (" + (response != null ? response.errorSet() : getResult())
                    + "), deauthorizing locally.");
            app.deauthorize(newGuid, false, null, reason + ", not confirmed");
        } else {
            // The authority is required and did not confirm, so the model is left as it was. The
            // log gives the response's errors, or the requester's result when no response came.
            log.warning("CPC did not confirm the deauthorize (" + (response != null ? response.errorSet() : getResult())
                    + "), the CPC is required: nothing changed.");
        }
    }
}
