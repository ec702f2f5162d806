/*
 * Starts the file transfer service and two loopback peers, 3101 and 3102, each carrying the
 * service's peer agent. Before each test, 3102 learns where 3101 listens and connects to it. One
 * test pulls a random file, compressed and in blocks, from a module on 3101 and then asks for a
 * missing file. The other pulls language property files through LanguageUpdateClient. @After stops
 * the service before closing the peers.
 */
package com.ixlatra.common.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.languageupdate.LanguageUpdateClient;
import com.ixlatra.common.languageupdate.LanguageUpdateServer;
import com.renrilin.messaging.Location;
import com.renrilin.peer.Peer;
import com.renrilin.peer.PeerFactory;
import com.renrilin.peer.RemotePeer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files pulled from a module of one peer by another, both on loopback, through the file transfer service.
 */
public class FileTransferServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<Peer> peers = new ArrayList<Peer>();

    private RemotePeer server;

    @Before
    public void connectTwoPeers() throws Exception {
        // init comes first because startPeer asks the service instance for its agent.
        FileTransferService.init(2, 4);
        final Peer a = startPeer(3101);
        final Peer b = startPeer(3102);
        b.getPeerGroup().addPeer(new Computer(3101, a.getPeerGroup().getLocation()));
        server = b.getPeerGroup().getPeer(3101);
        final long deadline = System.currentTimeMillis() + 10000;
        // Each pass requests the connection, wakes the group and waits 100 ms, for up to ten
        // seconds. The loop doesn't fail by itself; the assert below fails setup when no
        // connection came.
        while (!server.isConnected() && System.currentTimeMillis() < deadline) {
            server.connectAsap();
            b.getPeerGroup().wakeup();
            Thread.sleep(100);
        }
        assertTrue(server.isConnected());
    }

    private Peer startPeer(long guid) throws Exception {
        final int port;
        // Port 0 makes the operating system pick a free port, and the socket is closed before the
        // peer binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final Peer peer = PeerFactory.getInstance().create(guid);
        peers.add(peer);
        // Every peer carries the agent, so either side can serve files or ask for them.
        peer.addAgent(FileTransferService.getInstance().getPeerAgent());
        peer.getPeerGroup().setLocation(new Computer(guid, new Location("127.0.0.1", port)));
        peer.listen();
        return peer;
    }

    @After
    public void stop() {
        FileTransferService.stop();
        for (Peer peer : peers) {
            peer.close();
        }
    }

    @Test
    public void aFileMovesBetweenTwoPeersInBlocksAndCompressed() throws Exception {
        final File src = tmp.newFolder("src");
        // The fixed seed gives the same 300 KiB every run. With 64 KiB blocks the file spans five
        // blocks, the last one 44 KiB.
        final byte[] data = new byte[300 * 1024];
        new Random(7).nextBytes(data);
        Files.write(new File(src, "patch.jar").toPath(), data);
        // The module maps the name installs to the src folder, so the remote path /patch.jar is
        // the file written above.
        FileTransferService.getInstance().addModule("installs", src).setLanBlockSize(64 * 1024);

        final File dst = new File(tmp.newFolder("dst"), "patch.jar.tmp");
        final FileTransferResult result = FileTransferService.getInstance().transfer(server, "installs", "/patch.jar",
                dst.getPath(), 10000L, Level.FINE, FileTransferOption.Compress);

        assertArrayEquals(data, Files.readAllBytes(dst.toPath()));
        assertEquals(1, result.getNumCompleted());
        // The source byte count equals the uncompressed length, 307,200 bytes.
        assertEquals(data.length, result.getNumSrcBytes());
        try {
            FileTransferService.getInstance().transfer(server, "installs", "/nothing.jar", dst.getPath(), 10000L, Level.FINE);
            // This line is reached only when no exception was thrown, and then it always fails.
            assertTrue(false);
        } catch (FileTransferException e) {
            assertTrue(e.getErrors().contains(FileTransferErrorCode.FILE_NOT_FOUND));
        }
    }

    @Test
    public void theLanguageUpdateClientPullsTheLanguageFilesFromTheServer() throws Exception {
        final File lang = tmp.newFolder("serverLang");
        // The .languageVersion entry in the base file is the version the server reports below.
        Files.write(new File(lang, "txt.properties").toPath(), ".languageVersion=7\nhello=Hello\n".getBytes("UTF-8"));
        Files.write(new File(lang, "txt_fr.properties").toPath(), "hello=Bonjour\n".getBytes("UTF-8"));
        // A .svn folder in the source must not be copied, which the last assertion checks.
        assertTrue(new File(lang, ".svn").mkdir());
        assertEquals("7", new LanguageUpdateServer(lang.getPath()).getLanguageVersion());

        final File dst = tmp.newFolder("lang");
        // execute pulls the files from the connected peer 3101 into dst.
        new LanguageUpdateClient(server, dst.getPath()).execute();

        // The French file must arrive byte for byte.
        assertEquals("hello=Bonjour\n", new String(Files.readAllBytes(new File(dst, "txt_fr.properties").toPath()), "UTF-8"));
        assertTrue(new File(dst, "txt.properties").isFile());
        assertFalse(new File(dst, ".svn").exists());
    }
}
