/*
 * Base for secure peer request messages: its reply logs the outgoing response at FINE and, if the
 * underlying send throws MessageException, logs a warning and returns normally.
 */
package com.ixlatra.common.cps.message;

import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.message.IResponseMessage;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerRequestMessage;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class CPSRequestMessage extends PeerRequestMessage implements ISecureMessage {
    private static final long serialVersionUID = 3821685330036378401L;
    private static final Logger log = Logger.getLogger(CPSRequestMessage.class.getName());

    @Override
    public void reply(IResponseMessage msg) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("Sending reply: " + msg);
        }
        // The failure stops here, so a caller of reply gets no sign that the response was not
        // delivered.
        try {
            super.reply(msg);
        } catch (MessageException e) {
            log.warning("Unable to send " + msg + ", e=" + e);
        }
    }

}
