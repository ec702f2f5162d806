/*
 * Represents one messaging connection: it wraps an IMessageSender that carries the bytes and
 * timings, and adds message dispatch, request tracking and a key-value store of session state.
 * Outgoing messages are tagged with this session and handed to the sender. A MessagingClosed from
 * the sender closes the session before the exception is rethrown. Incoming messages go through
 * receiveMessage, which prefers a handler carried on a ResponseMessage and otherwise picks the
 * receiver registered for the most specific matching type. sendRequest stores a MessageContext
 * under the request id in the same store as other state, so it is found and removed through the
 * Long-keyed helpers.
 */
package com.renrilin.messaging;

import com.renrilin.crypto.ICipherPair;
import com.renrilin.messaging.message.IRequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.net.Inet4Address;
import com.renrilin.utils.Time;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class Session implements ISession {
    private static final Logger log = Logger.getLogger(Session.class.getName());

    /**
     * Bundles a sent request with the caller's context and an optional reply receiver; sendRequest
     * stores one per request id in the session's state map, and getMessageContext hands it back by
     * that id.
     */
    public class MessageContext {
        private final IRequestMessage request;

        private final Object context;

        private final IMessageReceiver receiver;

        public MessageContext(IRequestMessage request, Object context) {
            this(request, null, context);
        }

        public MessageContext(IRequestMessage request, IMessageReceiver receiver, Object context) {
            this.request = request;
            this.receiver = receiver;
            this.context = context;
        }

        public IRequestMessage getRequest() {
            return request;
        }

        public Object getContext() {
            return context;
        }

        /**
         * The receiver given for the response, else the context itself when it is a receiver, else null.
         */
        public IMessageReceiver getMessageReceiver() {
            if (receiver != null) {
                return receiver;
            }
            return context instanceof IMessageReceiver ? (IMessageReceiver) context : null;
        }

        /**
         * The context itself when it is a target whose receive methods take the response, else null.
         */
        public Object getMessageReceiverProxyTarget() {
            return context instanceof IMessageReceiverProxyTarget ? context : null;
        }
    }

    private boolean isLocal = false;
    private final long sessionId;
    private final long startedTime;

    /** The type and message receiver pair */
    private final ArrayList<Pair> messageTypes = new ArrayList<Pair>();

    /** contains various session state information */
    private final Map<Object, Object> container = new HashMap<Object, Object>();

    private IMessageFactory messageFactory;

    private ISessionListener listener;

    private final IMessageSender sender;

    private IMessageProvider messageProvider;

    private Location localLocation;

    private Location remoteLocation;

    /**
     * Set by close() and never cleared, so isClosed stays true once the session has been closed.
     */
    private boolean closed;

    private Exception startException;

    private boolean direct;

    private ICipherPair sessionCipherPair;
    

    /**
     * startedTime is fixed here and never changed; the listener stays null with this constructor,
     * so notifySessionEnding does nothing.
     */
    public Session(long sessionId, IMessageSender sender) {
        this.sessionId = sessionId;
        this.sender = sender;
        this.startedTime = Time.getNowInMillis();
    }

    public Session(long sessionId, IMessageSender sender, ISessionListener listener) {
        this(sessionId, sender);
        this.listener = listener;
    }

    public long getStartedTime() {
        return startedTime;
    }

    public IMessageFactory getMessageFactory() {
        return messageFactory;
    }

    public void setMessageFactory(IMessageFactory messageFactory) {
        this.messageFactory = messageFactory;
    }

    public IMessageProvider getMessageProvider() {
        return messageProvider;
    }

    public void setMessageProvider(IMessageProvider messageProvider) {
        this.messageProvider = messageProvider;
    }

    public void setLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public ISessionListener getSessionListener() {
        return listener;
    }

    public IMessageSender getMessageSender() {
        return sender;
    }

    /**
     * Keeps messageTypes ordered with supertypes before their subtypes, which findReceiver relies
     * on by scanning from the end. The loop finds the first registered type that is messageType or
     * a subtype of it. An exact match is replaced in place; otherwise the new pair is inserted
     * just before that subtype, or appended when there is none (i then equals size). Example: with
     * [IMessage, ResponseMessage], registering X, a subtype of IMessage that ResponseMessage
     * extends, stops at index 1 and gives [IMessage, X, ResponseMessage].
     */
    public void setMessageReceiver(IMessageReceiver receiver, Class<?> messageType) {

        if (IMessage.class.isAssignableFrom(messageType)) {
            int size = messageTypes.size();
            int i = 0;
            Class<?> foundType = null;
            for (i = 0; i < size; i++) {
                Pair pair = messageTypes.get(i);
                if (messageType.isAssignableFrom(pair.type)) {
                    foundType = pair.type;
                    break;
                }
            }
            Pair newPair = new Pair(messageType, receiver);
            if (foundType != null && foundType.equals(messageType)) {
                messageTypes.set(i, newPair);
            } else {
                messageTypes.add(i, newPair);
            }
        } else {
            // Only IMessage types can be registered; any other class throws at once and leaves the
            // list unchanged.
            throw new ClassCastException("Attempt to receiver for a non-message type: " + messageType);
        }
    }

    public long getSessionId() {
        return sessionId;
    }
    
    /**
     * The later of the two times wins, e.g. a read at 1000 and a write at 1500 gives 1500.
     */
    public long getLastActivityTime() {
        return Math.max(getLastReadTime(), getLastWriteTime());
    }

    public final long getLastReadTime() {
        return sender.getLastReadTime();
    }

    public final long getLastWriteTime() {
        return sender.getLastWriteTime();
    }
    
    /**
     * Checks in a fixed order: first a proxy target carried on a ResponseMessage, then a receiver
     * carried on it, and only then the receivers registered by type. The proxy path looks up a
     * receive method on the target by the message's class, so the target need not implement
     * IMessageReceiver. A message with no match is logged and dropped.
     */
    public void receiveMessage(IMessage message) {
        if (message instanceof ResponseMessage && ((ResponseMessage) message).getMessageReceiverProxyTarget() != null) {
            new MessageReceiverProxy(((ResponseMessage) message).getMessageReceiverProxyTarget()).receiveMessage(message);
            return;
        }
        if (message instanceof ResponseMessage && ((ResponseMessage) message).getMessageReceiver() != null) {
            ((ResponseMessage) message).getMessageReceiver().receiveMessage(message);
            return;
        }
        IMessageReceiver receiver = findReceiver(message);
        if (receiver != null) {
            receiver.receiveMessage(message);
        } else {
            log.warning("**** No receiver assigned for message type "  + message.getClass() + ", " + this);
        }
    }

    /**
     * If the sender reports it is closed, the session closes itself (which also closes the sender)
     * and the same exception reaches the caller; other MessageExceptions pass through without
     * closing.
     */
    public final void sendMessage(IMessage message) throws MessagingClosed, MessageException {
        try {
            message.setSession(this);
            sender.sendMessage(message);
        } catch (MessagingClosed e) {
            log.fine("MessageSender is closed.  Closing session=" + this);
            close();
            throw e;
        }
    }

    /**
     * Same closed-sender handling as sendMessage; only the sender call differs, asking it not to
     * wait when its buffer is full.
     */
    public final void sendMessageWithoutBlocking(IMessage message) throws MessagingClosed, MessageException {
        try {
            message.setSession(this);
            sender.sendMessageWithoutBlocking(message);
        } catch (MessagingClosed e) {
            log.fine("MessageSender is closed.  Closing session=" + this);
            close();
            throw e;
        }
    }

    public void sendRequest(IRequestMessage message) throws MessageException {
        sendRequest(message, null);
    }

    public void sendRequest(IRequestMessage message, Object context) throws MessagingClosed, MessageException {
        sendRequest(message, null, context);
    }

    /**
     * The response goes to the receiver (and carries the context).
     */
    public void sendRequest(IRequestMessage message, IMessageReceiver receiver, Object context) throws MessagingClosed, MessageException {
        MessageContext ctx = new MessageContext(message, receiver, context);
        // The context is stored before sending, so a reply that arrives at once can find it. The
        // key is a boxed Long, the same form getMessageContext looks up. A response read from the
        // connection removes it through removeMessageContext.
        put(new Long(message.getRequestId()), ctx);
        sendMessage(message);
    }

    /**
     * closed is set first, so isClosed already reports true during the callbacks. With no provider
     * only a warning is logged, but the sender is still closed. For a DirectMessageSender, closing
     * it also closes the peer session, and the sender's own closed flag stops the chain from
     * looping back.
     */
    public void close() {
        closed = true;

        // close session using message provider
        if (messageProvider != null) {
            messageProvider.closeSession(this);
        }
        else {
            log.warning("Unable to close session, no message provider reference!");
        }
        
        // close sender if available        
        if(sender != null) {
            sender.close();
        }
        
    }

    /**
     * The error is attached to the INFO record, so a null error logs just the reason.
     */
    public void close(String reason, Throwable error) {
        log.log(java.util.logging.Level.INFO, "Closing session " + sessionId + ", reason=" + reason, error);
        close();
    }

    /**
     * The session key under which the peer layer marks the remote computer as blacklisted (Boolean.TRUE).
     */
    public static final String BLACKLISTED = Session.class.getName() + ".BLACKLISTED";

    /**
     * Only a stored Boolean.TRUE counts; a missing key, null or any other value gives false.
     */
    public boolean isBlacklisted() {
        return Boolean.TRUE.equals(get(BLACKLISTED));
    }

    public void put(Object key, Object value) {
        container.put(key, value);
    }

    public void putAll(Map<Object, Object> map) {
        container.putAll(map);
    }

    public Object get(Object key) {
        return container.get(key);
    }

    /**
     * Returns null when no request with that id is pending; any other kind of value under that
     * Long key makes the cast throw ClassCastException.
     */
    public MessageContext getMessageContext(long requestId) {
        return (MessageContext) get(new Long(requestId));
    }

    /**
     * Long.valueOf gives a key equal to the new Long that sendRequest stored, so the same entry is
     * removed; an unknown id changes nothing.
     */
    public void removeMessageContext(long requestId) {
        remove(Long.valueOf(requestId));
    }

    public boolean containsKey(Object key) {
        return container.containsKey(key);
    }

    public Object remove(Object key) {
        return container.remove(key);
    }

    /**
     * Scans from the end so the most specific registered type wins: with [IMessage,
     * ResponseMessage], a ResponseMessage goes to the ResponseMessage receiver and any other
     * message goes to the IMessage one. Returns null when no registered type matches.
     */
    private IMessageReceiver findReceiver(IMessage message) {
        Class<?> type = message.getClass();

        int size = messageTypes.size();
        for (int i = size - 1; i >= 0; i--) {
            Pair pair = messageTypes.get(i);
            if (pair.type.isAssignableFrom(type)) {
                return pair.receiver;
            }
        }
        return null;
    }

    /**
     * One registration: every message assignable to type goes to receiver, unless a more specific
     * pair sits later in messageTypes.
     */
    private class Pair {

        Class<?> type;

        IMessageReceiver receiver;

        Pair(Class<?> type, IMessageReceiver receiver) {
            this.type = type;
            this.receiver = receiver;
        }
    }

    public Location getLocalLocation() {
        return localLocation;
    }

    public void setLocalLocation(Location location) {
        this.localLocation = location;
    }

    public ILocation getRemoteLocation() {
        return remoteLocation;
    }

    public void setRemoteLocation(Location remoteLocation) {
        this.remoteLocation = remoteLocation;
    }

    public boolean isClosed() {
        return closed;
    }

    public synchronized Exception getStartException() {
        return startException;
    }

    public synchronized void setStartException(Exception startException) {
        this.startException = startException;
    }

    /**
     * True only for a remote address that Java classes as site-local (10/8, 172.16/12,
     * 192.168/16), link-local or loopback. Without a remote location, or when the address bytes
     * cannot be turned into an InetAddress, the result is false and the failure is logged.
     */
    public boolean isSiteLocal() {
        boolean lan = false;
        if (remoteLocation != null) {
            try {
                byte[] addr = Inet4Address.getAddress(remoteLocation.getAddress());
                InetAddress ia = InetAddress.getByAddress(addr);
                lan = ia.isSiteLocalAddress() || ia.isLinkLocalAddress() || ia.isLoopbackAddress();
            } catch (IOException e) {
                log.warning("Exception calling isSiteLocal()! " + this + ", " + e);
            }
        }
        return lan;
    }

    public ICipherPair getSessionCipherPair() {
        return sessionCipherPair;
    }

    public void setSessionCipherPair(ICipherPair sessionCipherPair) {
        this.sessionCipherPair = sessionCipherPair;
    }

    public double getAverageReadRateInBytesPerSec() {
        return sender.getAverageReadRateInBytesPerSec();
    }

    public double getAverageWriteRateInBytesPerSec() {
        return sender.getAverageWriteRateInBytesPerSec();
    }

    public boolean isDirect() {
        return direct;
    }

    public void setDirect(boolean direct) {
        this.direct = direct;
    }

    /**
     * Sessions count as accepting until setIsAcceptor(false), so isInitiator is false by default.
     */
    private boolean acceptor = true;

    private boolean usingProtos;

    /**
     * Starts as RemoteIdentity.UNIDENTIFIED rather than null.
     */
    private RemoteIdentity remoteIdentity = RemoteIdentity.UNIDENTIFIED;

    public boolean isInitiator() {
        return !acceptor;
    }

    public void setIsAcceptor(boolean acceptor) {
        this.acceptor = acceptor;
    }

    public boolean isUsingProtos() {
        return usingProtos;
    }

    public void setUsingProtos(boolean usingProtos) {
        this.usingProtos = usingProtos;
    }

    /** The connection under the session (its sender), which reads and writes the session's bytes at its rates. */
    public com.renrilin.messaging.network.INetworkChannel getNetworkChannel() {
        // The sender is cast, so this throws ClassCastException when the sender is not an
        // INetworkChannel; DirectMessageSender is one.
        return (com.renrilin.messaging.network.INetworkChannel) sender;
    }

    public void notifySessionEnding() {
        if (listener != null) {
            listener.sessionEnded(this);
        }
    }

    public RemoteIdentity getRemoteIdentity() {
        return remoteIdentity;
    }

    public void setRemoteIdentity(RemoteIdentity remoteIdentity) {
        this.remoteIdentity = remoteIdentity;
    }

    /**
     * Direct sessions print DIRECT in place of both locations; the three times are read from the
     * sender.
     */
    @Override
    public String toString() {

        StringBuilder b = new StringBuilder("Session[");
        b.append(sessionId);
        b.append(", lat=").append(Time.getTimeString(getLastActivityTime()));
        b.append(", lrt=").append(Time.getTimeString(getLastReadTime()));
        b.append(", lwt=").append(Time.getTimeString(getLastWriteTime()));
        b.append(", closed=").append(closed);
        b.append(", isLocal=").append(isLocal);
        if (direct) {
            b.append(", DIRECT");
        } else {
            b.append(", local=").append(localLocation);
            b.append(", remote=").append(remoteLocation);
        }
        b.append("]");
        return b.toString();
    }

}
