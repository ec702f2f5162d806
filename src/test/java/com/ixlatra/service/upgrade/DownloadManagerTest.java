/*
 * Checks that DownloadManager fetches a patch from an HttpServer on loopback, saves it in the
 * target folder under the URL's file name, and keeps it only when its MD5 matches. startServer
 * fills the patch with seeded random bytes and serves them from any path under /installs/,
 * recording each request's query string. patchFile builds the PatchFile whose URL carries a [host]
 * part and the server's own port. The test runs one download with the true digest and one with a
 * digest changed in one byte, each into a folder of its own, so the second result cannot come from
 * the first file.
 */
package com.ixlatra.service.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.renrilin.peer.RemotePeer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A patch downloaded over HTTP from a server on loopback, kept only when its MD5 checks.
 */
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The length is fixed, and the content comes from Random(3) in startServer, so every run
     * serves the same bytes.
     */
    private final byte[] patch = new byte[100000];

    private HttpServer server;

    /**
     * Written on the server's handler thread and read on the test thread, hence volatile; it holds
     * the query of the last request.
     */
    private volatile String query;

    /** The patch flow's callbacks (the service's patch manager, not yet in the build, takes them). */
    private final DownloadManager.IDownloadHandler handler = new DownloadManager.IDownloadHandler() {
        public long getGuid() {
            return 42L;
        }

        public RemotePeer getTransferPeer() {
            return null;
        }

        // The download reaches the loopback server, so this is the host that takes the place of
        // [host] in patchFile's URL.
        public String getDownloadHost() {
            return "127.0.0.1";
        }

        public void filesDownloaded() {
        }

        public void downloadFailed() {
        }

        public void restartDownload() {
        }
    };

    @Before
    public void startServer() throws Exception {
        new Random(3).nextBytes(patch);
        // Port 0 lets the system pick a free port; patchFile reads it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/installs/", exchange -> {
            query = exchange.getRequestURI().getQuery();
            // The declared content length is patch.length, the same size patchFile gives the
            // PatchFile.
            exchange.sendResponseHeaders(200, patch.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(patch);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private PatchFile patchFile(byte[] md5) {
        // The number in the URL's last segment is the file name the test later expects in the
        // folder.
        return new PatchFile(1300000000000L, "http://[host]:" + server.getAddress().getPort() + "/installs/1300000000000.jar",
                md5, patch.length);
    }

    @Test
    public void downloadsThePatchAndChecksItsMd5() throws Exception {
        final File dir = tmp.newFolder("upgrade");
        final byte[] md5 = MessageDigest.getInstance("MD5").digest(patch);

        assertTrue(new DownloadManager(handler, dir).downloadPatches(Collections.singletonList(patchFile(md5))));
        assertArrayEquals(patch, Files.readAllBytes(new File(dir, "1300000000000.jar").toPath()));
        // The handler's guid, 42, is sent in the query string.
        assertEquals("guid=42", query);

        final File other = tmp.newFolder("other");
        final byte[] wrong = Arrays.copyOf(md5, md5.length);
        // Adding one to the first byte makes the digest differ from the served content's MD5, so
        // the check must fail.
        wrong[0]++;
        assertFalse(new DownloadManager(handler, other).downloadPatches(Collections.singletonList(patchFile(wrong))));
        // A failed check leaves no file under the patch's name.
        assertFalse(new File(other, "1300000000000.jar").exists());
    }
}
