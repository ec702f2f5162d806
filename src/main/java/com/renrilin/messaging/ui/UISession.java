/*
 * Base for both ends of a UI messaging link. The constructor picks the receiver: the given one,
 * else this object if it is an IReceiver, else none with a warning. It wraps that receiver in a
 * proxy, creates a default provider if none was passed, and starts the provider. start() opens a
 * local session served by InboundListener, which handles log and set-message-type messages and
 * routes registered receivers. connect() opens a remote session served by OutboundListener, which
 * sends the chosen message type once the session is ready and reports connected() when the server
 * replies. Subclasses react through the three empty session hooks.
 */
package com.renrilin.messaging.ui;

import com.ixlatra.service.ui.message.LogMessage;
import com.ixlatra.service.ui.message.SetMessageTypeMessage;
import com.ixlatra.service.ui.message.SetMessageTypeResultMessage;
import com.renrilin.logging.SystemOut;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageProvider;
import com.renrilin.messaging.IMessageReceiver;
import com.renrilin.messaging.ISessionListener;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.messaging.nio.MessageProvider;
import com.renrilin.messaging.nio.MessageProviderOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class UISession {

    private static final Logger log = Logger.getLogger(UISession.class.getName());

    private final ILocation location;

    private IReceiver receiver;
    private final MessageReceiverProxy proxyReceiver;
    private IMessageProvider provider;

    public interface Property {

        /**
         * Each key is prefixed with this class's name so it does not clash with other entries in a
         * session's data.
         */
        String MESSAGE_TYPE_KEY = UISession.class.getName() + ".messageTypeKey"; // IMessage class for receiver
        String APP_CODE = UISession.class.getName() + ".appCode";
        String UICLIENT_SESSION_ID = UISession.class.getName() + ".uiClientSessionId";
        String DISCONNECT_NORMALLY = UISession.class.getName() + ".disconnectNormally";
        String PASSWORD = UISession.class.getName() + ".userEnteredPassword";
    }

    private final ISessionListener inboundListener = new InboundListener();
    private final ISessionListener outboundListener = new OutboundListener();
    /**
     * Makes a second start() return without opening another local session; stop() resets it.
     */
    private boolean inboundListening = false;

    /**
     * Entries are applied when an inbound session is created, so one added later only reaches
     * sessions created after it.
     */
    private List<ReceiverEntry> receivers = new ArrayList<ReceiverEntry>();

    public UISession(IMessageProvider provider, IReceiver receiver, ILocation location) {
        this.location = location;
        if (receiver != null) {
            this.receiver = receiver;
        } else if (this instanceof IReceiver) {
            this.receiver = (IReceiver) this;
        } else {
            log.log(Level.WARNING, "NO IReceiver provided.");
        }

        // proxyReceiver stays null when no receiver was found, yet both listeners still register
        // it for ISessionMessage.
        if (this.receiver != null) {
            proxyReceiver = new MessageReceiverProxy(this.receiver);
        } else {
            proxyReceiver = null;
        }

        this.provider = provider;
        if (this.provider == null) {
            // Default provider named "UI" with two workers and security turned off; it is started
            // below whether or not start() or connect() is ever called.
            MessageProviderOptions options = new MessageProviderOptions();
            options.name = "UI";
            options.numWorkers = 2;
            options.securityEnabled = false;
            this.provider = new MessageProvider(options);
        }
        this.provider.start();
    }

    public synchronized void addMessageReceiver(IServerReceiver messageReceiver, Class messageType) {
        receivers.add(new ReceiverEntry(new MessageReceiverProxy(messageReceiver), messageType));
    }

    /**
     * Synchronized together with addMessageReceiver so the flag is checked and set atomically.
     */
    protected synchronized void start() throws IOException {
        if (inboundListening) {
            return;
        }
        provider.openLocalSession(inboundListener, location);
        inboundListening = true;
    }

    public boolean isListening() {
        return inboundListening;
    }

    public ILocation getLocation() {
        return location;
    }

    protected void connect(Class<?> messageType) throws IOException {
        Map<Object, Object> sessionData = null;
        // With a null type no session data is passed, so sessionReady finds no type, sends no
        // SetMessageTypeMessage, and connected() never fires.
        if (messageType != null) {
            sessionData = new HashMap<Object, Object>();
            sessionData.put(Property.MESSAGE_TYPE_KEY, messageType);
        }
        provider.openRemoteSession(outboundListener, location, sessionData);
    }

    public void stop() {
        if (provider != null) {
            provider.stop();
        }
        inboundListening = false;
        SystemOut.info(this.getClass(), "stop", "UISession stopped.");
    }

    protected void outboundSessionCreated(Session session) {}

    protected void inboundSessionCreated(Session session) {}

    protected void sessionEnded(Session session) {}

    private class ReceiverEntry {

        private MessageReceiverProxy proxy;
        private Class messageType;

        private ReceiverEntry(MessageReceiverProxy proxy, Class messageType) {
            super();
            this.proxy = proxy;
            this.messageType = messageType;
        }

        public MessageReceiverProxy getProxy() {
            return proxy;
        }

        public void setProxy(MessageReceiverProxy proxy) {
            this.proxy = proxy;
        }

        public Class getMessageType() {
            return messageType;
        }

        public void setMessageType(Class messageType) {
            this.messageType = messageType;
        }

    }

    private class OutboundListener implements ISessionListener, IMessageReceiver {

        /**
         * Taken from the clock when this object is built and sent with every
         * SetMessageTypeMessage, so each connect by the same object carries the same id.
         */
        private final long clientSessionId = System.currentTimeMillis();

        public void sessionCreated(Session session) {
            // The result-message receiver and the ISessionMessage proxy are registered before the
            // subclass hook runs.
            session.setMessageReceiver(this, com.renrilin.messaging.ui.message.SetMessageTypeResultMessage.class);
            session.setMessageReceiver(proxyReceiver, ISessionMessage.class);
            outboundSessionCreated(session);
        }

        public void sessionReady(Session session) {
            // send set message type message
            Class<?> messageType = (Class) session.get(Property.MESSAGE_TYPE_KEY);
            if (messageType != null) {
                try {
                    session.sendMessage(new com.renrilin.messaging.ui.message.SetMessageTypeMessage(messageType.getName(),
                            clientSessionId));
                } catch (MessageException e) {
                    log.log(Level.WARNING, "Exception sending message type message! - session=" + session, e);
                }
            }
        }

        public void sessionEnded(Session session) {
            // The subclass hook runs before disconnected(), and the cast requires the receiver to
            // be an IClientReceiver.
            UISession.this.sessionEnded(session);
            IClientReceiver r = (IClientReceiver) receiver;
            r.disconnected();
        }

        public void receiveMessage(IMessage message) {
            // The server's SetMessageTypeResultMessage completes the handshake begun in
            // sessionReady.
            if (message instanceof com.renrilin.messaging.ui.message.SetMessageTypeResultMessage) {
                IClientReceiver r = (IClientReceiver) receiver;
                r.connected();
            } else {
                log.warning("Unexpected message received by UISession's OutboundListener - " + message);
            }
        }

    }

    private class InboundListener implements ISessionListener, IMessageReceiver {

        public void sessionCreated(Session session) {
            // The imported and the fully qualified forms of the set-type and log messages are both
            // registered, so peers sending either class are served.
            session.setMessageReceiver(this, SetMessageTypeMessage.class);
            session.setMessageReceiver(this, com.renrilin.messaging.ui.message.SetMessageTypeMessage.class);
            session.setMessageReceiver(this, LogMessage.class);
            session.setMessageReceiver(this, com.renrilin.messaging.ui.message.LogMessage.class);
            session.setMessageReceiver(proxyReceiver, ISessionMessage.class);
            // Registered receivers come after the default registrations, one per stored message
            // type.
            for (ReceiverEntry entry : receivers) {
                session.setMessageReceiver(entry.getProxy(), entry.getMessageType());
            }
            inboundSessionCreated(session);
        }

        public void sessionReady(Session session) {

        }

        public void sessionEnded(Session session) {
            UISession.this.sessionEnded(session);
        }

        public void receiveMessage(IMessage message) {
            // A forwarded record is logged again through this class's logger, and both log-message
            // classes are handled the same way.
            if (message instanceof com.renrilin.messaging.ui.message.LogMessage) {
                com.renrilin.messaging.ui.message.LogMessage logMsg = (com.renrilin.messaging.ui.message.LogMessage) message;
                log.log(logMsg.getLogRecord());
            } else if (message instanceof LogMessage) {
                LogMessage logMsg = (LogMessage) message;
                log.log(logMsg.getLogRecord());
            } else if (message instanceof SetMessageTypeMessage) {
                SetMessageTypeMessage msg = (SetMessageTypeMessage) message;
                Session session = msg.getSession();
                String messageType = msg.getMessageType();
                long clientSessionId = msg.getClientSessionId();
                try {
                    // Class.forName with initialize false loads the named class through this
                    // class's loader without running its static setup; an unknown name is logged
                    // and no result is sent, so that client never gets connected().
                    session.put(Property.MESSAGE_TYPE_KEY,
                            Class.forName(messageType, false, UISession.class.getClassLoader()));
                    session.put(Property.UICLIENT_SESSION_ID, clientSessionId);
                    session.sendMessage(new SetMessageTypeResultMessage());
                } catch (ClassNotFoundException e) {
                    log.warning("Class not found for set message type! - messageType=" + messageType + ", session="
                            + session);
                } catch (MessageException e) {
                    log.warning("Exception sending set message type result! - session=" + session);
                }
            } else if (message instanceof com.renrilin.messaging.ui.message.SetMessageTypeMessage) {
                com.renrilin.messaging.ui.message.SetMessageTypeMessage msg = (com.renrilin.messaging.ui.message.SetMessageTypeMessage) message;
                Session session = msg.getSession();
                String messageType = msg.getMessageType();
                long clientSessionId = msg.getClientSessionId();
                try {
                    session.put(Property.MESSAGE_TYPE_KEY,
                            Class.forName(messageType, false, UISession.class.getClassLoader()));
                    session.put(Property.UICLIENT_SESSION_ID, clientSessionId);
                    session.sendMessage(new com.renrilin.messaging.ui.message.SetMessageTypeResultMessage());
                } catch (ClassNotFoundException e) {
                    log.warning("Class not found for set message type! - messageType=" + messageType + ", session="
                            + session);
                } catch (MessageException e) {
                    log.warning("Exception sending set message type result! - session=" + session);
                }
            }

        }

    }

}
