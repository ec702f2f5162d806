package com.ixlatra.service.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.AuthorityLocation;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.CPService;
import com.ixlatra.stub.authority.AuthorityStandIn;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service's jobs with the authority: it registers with the authority stand-in and shows as authorized, and a
 * warning with an exception reaches the authority through CPCLogHandler.
 */
public class AuthorityJobsTest {

    private static final long WAIT = 30000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AuthorityStandIn authority;

    @After
    public void stop() {
        CPService.stop();
        if (authority != null) {
            authority.stop();
        }
        System.clearProperty("c42.app.commonDataFolder");
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** The service in its own folder, its addresses (peer, UI, authority) on this machine. */
    static CPService startService(File folder, int authorityPort) throws IOException {
        System.setProperty("c42.app.commonDataFolder", folder.getPath());
        writeConfig(folder, authorityPort);
        final CPService service = new CPService();
        service.start();
        return service;
    }

    /** The config of a service in the folder: its peer and UI ports free, the authority on this machine; the UI port. */
    static int writeConfig(File folder, int authorityPort) throws IOException {
        final File conf = new File(folder, "conf");
        conf.mkdirs();
        final ServiceConfig config = new ServiceConfig(new File(conf, ServiceConfig.CONFIG_ID + ".xml"), CPService.getAppBaseName());
        config.servicePeer.authority.setValue(new AuthorityLocation("127.0.0.1:" + authorityPort));
        config.location.setValue("127.0.0.1:" + freePort());
        final int uiPort = freePort();
        config.serviceUI.servicePort.setValue(uiPort);
        config.save(false);
        return uiPort;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + WAIT;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100L);
        }
    }

    @Test(timeout = 90000)
    public void registersShowsAsAuthorizedAndReportsWarnings() throws Exception {
        final File authorityFolder = tmp.newFolder("authority");
        final int port = freePort();
        authority = new AuthorityStandIn(AuthorityStandIn.DEFAULT_GUID, port, authorityFolder, (name, guid, ticket) -> { });
        authority.start();
        final CPService service = startService(tmp.newFolder("service"), port);

        assertNull(service.getPeer().register("Ann", "Lee", "ann@example.com", "secret1", null, null));
        waitFor(() -> service.getModel().isAuthorized());
        assertTrue(service.getModel().isAuthenticated());
        assertTrue(((CPLicense) service.getModel().getLicense()).isFree());
        assertTrue(service.getComputerUniqueId().isDataKey());
        assertTrue(service.getModel().getKeys().isBackupKeys());
        assertEquals("ann@example.com", service.getMyUser().getEmail());

        // the authority reaches this computer at its listen port (connection discovery)
        service.getPeer().forceStartConnectionDiscovery();
        waitFor(() -> !service.getPeer().getConnectionDiscoveryStatus().isRunning());
        assertTrue(service.getPeer().getConnectionDiscoveryStatus().isSuccess());

        Logger.getLogger(AuthorityJobsTest.class.getName()).log(Level.WARNING, "disk trouble", new IOException("boom"));
        final File errors = new File(authorityFolder, "errors/" + service.getGuid() + ".log");
        waitFor(() -> errors.isFile() && new String(Files.readAllBytes(errors.toPath()), "UTF-8").contains("disk trouble"));
    }
}
