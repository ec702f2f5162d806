/*
 * Client side of a UI session, which keeps the outbound session to the server and sends messages
 * and requests through it. Sends only go ahead while that session exists and is open; otherwise,
 * or if sending fails, the loss is only logged, so callers never see an exception. addLogCategory
 * attaches one shared handler to named loggers, and log(LogRecord) wraps records in a LogMessage
 * tagged with the app code. When the session ends, the handler is detached from every category and
 * the category list is emptied.
 */
package com.renrilin.messaging.ui;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.ui.message.LogMessage;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class UIClient extends UISession {

    private static final Logger log = Logger.getLogger(UIClient.class.getName());
    /**
     * Set by outboundSessionCreated and cleared by sessionEnded; null means no connection, and
     * every send checks it first.
     */
    protected Session serverSession;

    private final String appCode;

    /**
     * A single handler instance is attached to every category, so sessionEnded can remove that
     * same instance from each logger.
     */
    private final Handler logHandler = new ClientLogHandler(this);

    private final Set<String> logCategories = new HashSet<String>();

    public UIClient(String appCode, IClientReceiver reciever, ILocation location) {
        this(appCode, null, reciever, location);
    }

    public UIClient(String appCode, IMessageProvider provider, IClientReceiver receiver, ILocation location) {
        super(provider, receiver, location);
        this.appCode = appCode;
    }

    public String getAppCode() {
        return appCode;
    }

    /**
     * The category is forgotten when the session ends, so it must be added again for a later
     * session.
     */
    public void addLogCategory(String category) {
        logCategories.add(category);
        Logger.getLogger(category).addHandler(logHandler);
    }

    @Override
    protected void outboundSessionCreated(Session session) {
        serverSession = session;
    }
    
    @Override
    protected void sessionEnded(Session session) {
        // Detaching before clearing means no logger keeps the handler; serverSession becomes null
        // before OutboundListener calls disconnected(), so the receiver already sees isConnected()
        // as false.
        for (String cat : logCategories) {
            Logger.getLogger(cat).removeHandler(logHandler);
        }
        logCategories.clear();
        serverSession = null;
        super.sessionEnded(session);
    }
    
    @Override
    public void connect(Class messageType) throws IOException {
        super.connect(messageType);
    }

    /**
     * A closed-session failure is logged at FINER, any other MessageException as a warning; in
     * both cases the message is lost without the caller knowing.
     */
    public void sendMessage(IMessage message) {
        if (serverSession != null && !serverSession.isClosed()) {
            try {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("UI sending message... " + message);
                }
                serverSession.sendMessage(message);
            } catch (MessagingClosed e) {
                log.finer("Session is closed.");
            } catch (MessageException e) {
                log.log(Level.WARNING, "Exception sending to outgoing! - message=" + message + ", e=" + e, e);
            }
        } else {
            log.finer("Session is closed.");
        }
    }

    public void sendRequest(IRequestMessage request, Object context) {
        // Passes a null receiver, which leaves routing of the response to Session.
        sendRequest(request, null, context);
    }

    /**
     * The response goes to the receiver (and carries the context).
     */
    public void sendRequest(IRequestMessage request, IMessageReceiver receiver, Object context) {
        if (serverSession != null && !serverSession.isClosed()) {
            try {
                if (log.isLoggable(Level.FINER)) {
                    log.finer("UI sending message... " + request);
                }
                serverSession.sendRequest(request, receiver, context);
            } catch (MessagingClosed e) {
                log.finer("Session is closed.");
            } catch (MessageException e) {
                log.log(Level.WARNING, "Exception sending to outgoing! - message=" + request + ", e=" + e, e);
            }
        } else {
            log.finer("Session is closed.");
        }
    }

    public void log(LogRecord record) {
        // Goes through sendMessage, so the record is dropped with only a FINER log line when not
        // connected.
        sendMessage(new LogMessage(appCode, record));
    }

    public boolean isConnected() {
        return serverSession != null && !serverSession.isClosed();
    }

}
