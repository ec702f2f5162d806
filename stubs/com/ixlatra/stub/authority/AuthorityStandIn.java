package com.ixlatra.stub.authority;

import com.ixlatra.common.CPCLogCopier;
import com.ixlatra.common.cpc.message.CPCDeauthorizeRequestMessage;
import com.ixlatra.common.cpc.message.CPCDeauthorizeResponseMessage;
import com.ixlatra.common.cpc.message.ICPCLogCopyMessage;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.MessageReceiverProxy;
import com.renrilin.messaging.Session;
import com.renrilin.peer.IPeerAgent;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.exception.PeerException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * STAND-IN for the authority server (the CPC), which is not rebuilt: a small program that listens on loopback as a
 * peer, speaks the project's own peer messages, and answers the authority messages whose classes are in the build:
 * the log copy (kept under its folder's logs/&lt;guid&gt;/ by the project's CPCLogCopier) and deauthorize. It grants no
 * licence at all; the login, auth rules, config, social network and patch list answers wait on their message classes
 * and on the service's Authorizer (see the notes of issue 8).
 * <p>
 * Start: {@code java -cp "$CP" com.ixlatra.stub.authority.AuthorityStandIn [port=4282] [folder=.] [guid=42]}, then
 * point the service's {@code servicePeer.authority} setting at {@code 127.0.0.1:<port>}.
 */
public class AuthorityStandIn implements IPeerAgent {

    private static final Logger log = Logger.getLogger(AuthorityStandIn.class.getName());

    public static final int DEFAULT_PORT = 4282;

    public static final long DEFAULT_GUID = 42L;

    private final long guid;

    private final int port;

    private final CPCLogCopier logCopier;

    private final MessageReceiverProxy proxy = new MessageReceiverProxy(this);

    private Peer peer;

    public AuthorityStandIn(long guid, int port, File folder, CPCLogCopier.CPCLogCopierDone logsDone) {
        this.guid = guid;
        this.port = port;
        this.logCopier = new CPCLogCopier(new File(folder, "logs").getPath(), logsDone);
    }

    public synchronized void start() throws PeerException {
        peer = PeerFactory.getInstance().create(guid);
        try {
            peer.addAgent(this);
        } catch (Exception e) {
            throw new PeerException("Unable to add the authority agent, " + e, e);
        }
        peer.getPeerGroup().setLocation(new PeerLocation(guid, new Location("127.0.0.1", port)));
        peer.listen();
        log.info("Authority stand-in listening on 127.0.0.1:" + port + ", guid=" + guid);
    }

    public synchronized void stop() {
        if (peer != null) {
            peer.close();
            peer = null;
        }
    }

    public PeerLocation getLocation() {
        return new PeerLocation(guid, new Location("127.0.0.1", port));
    }

    @Override
    public void startUp(Session session) {
        session.setMessageReceiver(new MessageReceiverProxy(logCopier), ICPCLogCopyMessage.class);
        session.setMessageReceiver(proxy, CPCDeauthorizeRequestMessage.class);
    }

    @Override
    public void tearDown(Session session) {
    }

    /**
     * The computer leaves its account: the stand-in keeps no accounts, so it only confirms.
     */
    public void receiveMessage(CPCDeauthorizeRequestMessage message) {
        try {
            message.reply(new CPCDeauthorizeResponseMessage());
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to answer " + message + ", " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final File folder = new File(args.length > 1 ? args[1] : ".");
        final long guid = args.length > 2 ? Long.parseLong(args[2]) : DEFAULT_GUID;
        final AuthorityStandIn authority = new AuthorityStandIn(guid, port, folder, (fileName, clientGuid, ticket) -> log
                .info("Log of computer " + clientGuid + " received: " + fileName + (ticket != null ? ", ticket " + ticket : "")));
        authority.start();
        Runtime.getRuntime().addShutdownHook(new Thread(authority::stop, "AuthorityStandIn-stop"));
        Thread.currentThread().join();
    }
}
