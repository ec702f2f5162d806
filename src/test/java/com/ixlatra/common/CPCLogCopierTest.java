/*
 * Two loopback tests of CPCLogCopier.sendCopy. Each starts an AuthorityStandIn with guid 42, whose
 * completion callback puts what it received into a one-slot queue, then creates a client peer with
 * guid 5001 and retries the connection to 42 for up to ten seconds. The first test sends a gzipped
 * log with an extract name and checks that the sender 5001, the ticket 7 and an unzipped file
 * holding the original text come back. The second test sends a plain archive twice under one name
 * and checks each round's content. The finally blocks close the client before stopping the
 * authority.
 */
package com.ixlatra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.io.FileUtility;
import com.renrilin.messaging.Location;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.PeerLocation;
import com.renrilin.peer.RemotePeer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A service log sent to the authority stand-in, as send.log sends it: gzipped, in chunks, then unzipped there.
 */
public class CPCLogCopierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Binding port 0 lets the operating system pick an unused port. The socket is closed on return
     * so the peer can bind that number itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void theLogReachesTheAuthorityAndIsUnzippedThere() throws Exception {
        // Capacity is one because each send should produce one callback; add throws
        // IllegalStateException if a second arrives before poll empties the slot.
        final BlockingQueue<String> done = new ArrayBlockingQueue<String>(1);
        final AuthorityStandIn authority = new AuthorityStandIn(42L, freePort(), tmp.newFolder("authority"),
                (fileName, guid, ticket) -> done.add(fileName + "|" + guid + "|" + ticket));
        authority.start();
        final Peer client = PeerFactory.getInstance().create(5001L);
        try {
            // The client gets a loopback location of its own first, then the authority's location
            // is added so the peer group knows where guid 42 listens.
            client.getPeerGroup().setLocation(new PeerLocation(5001L, new Location("127.0.0.1", freePort())));
            client.getPeerGroup().addPeer(authority.getLocation());
            final RemotePeer cpc = client.getPeerGroup().getPeer(42L);
            final long deadline = System.currentTimeMillis() + 10000;
            // connectAsap only requests a connection and wakeup lets the peer group act on it, so
            // the loop checks every 100 ms until connected or ten seconds pass. The loop doesn't
            // fail on timeout; the asserts after the send do.
            while (!cpc.isConnected() && System.currentTimeMillis() < deadline) {
                cpc.connectAsap();
                client.getPeerGroup().wakeup();
                Thread.sleep(100);
            }

            final StringBuilder text = new StringBuilder();
            // 40000 numbered lines make 428,890 bytes of text (six fixed bytes per line plus
            // 188,890 digits). Because the lines are numbered, any lost, repeated or reordered
            // chunk changes the text compared at the end.
            for (int i = 0; i < 40000; i++) {
                text.append("line ").append(i).append('\n');
            }
            final File logFile = tmp.newFile("service.log.0");
            Files.write(logFile.toPath(), text.toString().getBytes("UTF-8"));
            final File gzip = new File(tmp.getRoot(), "send.gz");
            // The log itself is left unchanged, so its name can serve as the extract name and its
            // text as the expected result.
            FileUtility.gzip(logFile, gzip);

            final CommandResult result = new CommandResult(new CommandInfo("send.log"), new String[0]);
            // The third argument is the name the authority unzips to, and 7 is the ticket that
            // must come back as the third field of the callback.
            new CPCLogCopier().sendCopy(cpc, gzip, logFile.getName(), 7L, result);
            assertTrue(result.isSuccess());

            // poll waits up to ten seconds for the callback. The pipe is escaped because split
            // takes a regular expression, in which a bare | would split between every character.
            final String[] received = done.poll(10, TimeUnit.SECONDS).split("\\|");
            assertEquals("5001", received[1]);
            assertEquals("7", received[2]);
            // The received file name carries a prefix before the extract name, so only its ending
            // is fixed; the name also serves as the assertion message.
            assertTrue(received[0], received[0].endsWith("-service.log.0"));
            // Reading the received file back proves the authority unzipped it, because its bytes
            // must equal the original text rather than the gzip.
            assertEquals(text.toString(), new String(Files.readAllBytes(new File(received[0]).toPath()), "UTF-8"));
        } finally {
            client.close();
            authority.stop();
        }
    }

    @Test
    public void aFileSentAgainUnderTheSameNameReplacesTheFirstCopy() throws Exception {
        final BlockingQueue<String> done = new ArrayBlockingQueue<String>(1);
        final AuthorityStandIn authority = new AuthorityStandIn(42L, freePort(), tmp.newFolder("authority"),
                (fileName, guid, ticket) -> done.add(fileName));
        authority.start();
        final Peer client = PeerFactory.getInstance().create(5001L);
        try {
            client.getPeerGroup().setLocation(new PeerLocation(5001L, new Location("127.0.0.1", freePort())));
            client.getPeerGroup().addPeer(authority.getLocation());
            final RemotePeer cpc = client.getPeerGroup().getPeer(42L);
            final long deadline = System.currentTimeMillis() + 10000;
            while (!cpc.isConnected() && System.currentTimeMillis() < deadline) {
                cpc.connectAsap();
                client.getPeerGroup().wakeup();
                Thread.sleep(100);
            }

            // as getlogs sends its zip: no extract name, so the received archive is kept
            final File zip = tmp.newFile("logs.zip");
            // The same file is sent twice under the same name with different contents. Each round
            // polls the queue empty, so the one-slot queue has room for the second callback.
            for (String text : new String[] { "first copy", "second copy" }) {
                Files.write(zip.toPath(), text.getBytes("UTF-8"));
                final CommandResult result = new CommandResult(new CommandInfo("getlogs"), new String[0]);
                new CPCLogCopier().sendCopy(cpc, zip, null, 7L, result);
                assertTrue(result.isSuccess());
                final String received = done.poll(10, TimeUnit.SECONDS);
                // Because the comparison uses this round's text, a first copy left in place would
                // fail the second round.
                assertEquals(text, new String(Files.readAllBytes(new File(received).toPath()), "UTF-8"));
            }
        } finally {
            client.close();
            authority.stop();
        }
    }
}
