/*
 * Brings up two services registered to the same account and checks that they connect to each
 * other. One CPService runs in this JVM. The other runs as a child Java process on the same class
 * path, uses a config from AuthorityJobsTest.writeConfig and is driven over its UI port by a
 * ServiceClient whose Receiver queues login and connection answers. The order matters: register
 * here, start the child, wait for its start line in out.txt, connect the client, log in, wait for
 * the authority to announce the other computer, then ask for the connection. @After stops the
 * client, the child process, the local service and the authority, in that order.
 */
package com.ixlatra.service.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.IComputer;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.client.ClientReceiverAdaptor;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.messaging.Location;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two services of one account (one here, one in its own process, driven through its UI port as the desktop does)
 * connect as peers, and each sees the other connected.
 */
public class PeersJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AuthorityStandIn authority;

    private Process other;

    private ServiceClient client;

    @After
    public void stop() {
        if (client != null) {
            client.stop();
        }
        if (other != null) {
            // The child is destroyed, then given up to 10 seconds to exit so it lets go of its
            // ports and files before the temporary folder rule removes the folder.
            other.destroy();
            try {
                other.waitFor(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the interruption is not lost.
                Thread.currentThread().interrupt();
            }
        }
        CPService.stop();
        if (authority != null) {
            authority.stop();
        }
        System.clearProperty("c42.app.commonDataFolder");
    }

    /** Hears the other service's answers to its UI client. */
    public static class Receiver extends ClientReceiverAdaptor {
        /**
         * An unbounded queue filled on the client's receiving thread and drained by the test with
         * timed polls.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        @Override
        public void receiveMessage(LoginResponseMessage message) {
            received.add(message);
        }

        @Override
        public void receiveMessage(ComputerConnectedMessage message) {
            received.add(message);
        }
    }

    @Test(timeout = 120000)
    public void twoServicesOfOneAccountConnectAsPeers() throws Exception {
        final int port = AuthorityJobsTest.freePort();
        authority = new AuthorityStandIn(AuthorityStandIn.DEFAULT_GUID, port, tmp.newFolder("authority"), (name, guid, ticket) -> { });
        authority.start();
        final CPService here = AuthorityJobsTest.startService(tmp.newFolder("here"), port);
        // The result of register is ignored here; the wait for authorization below is what proves
        // it worked.
        here.getPeer().register("Ann", "Lee", "ann@example.com", "secret1", null, null);
        AuthorityJobsTest.waitFor(() -> here.getModel().isAuthorized());

        // the other service, in its own folder and process
        final File otherFolder = tmp.newFolder("other");
        final int otherUiPort = AuthorityJobsTest.writeConfig(otherFolder, port);
        // Starts the java binary from java.home with this test's class path and CPService as the
        // main class. The two -D options put the child's data and logs into otherFolder.
        final ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dc42.app.commonDataFolder=" + otherFolder,
                "-Dcore.log.path=" + new File(otherFolder, "log"), CPService.class.getName());
        // With console logging enabled, the child's log lines, including "CPService started", are
        // written to its output.
        pb.environment().put("C42_CONSOLE_LOGGING_ENABLED", "true");
        // Standard error is merged into standard output, and both go to out.txt, which the wait
        // below reads.
        pb.redirectErrorStream(true).redirectOutput(new File(otherFolder, "out.txt"));
        other = pb.start();

        final File out = new File(otherFolder, "out.txt");
        AuthorityJobsTest.waitFor(() -> out.isFile() && new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8").contains("CPService started"));
        final Receiver receiver = new Receiver();
        client = new ServiceClient("CPD", receiver, new Location("127.0.0.1", otherUiPort));
        // connect throws until the child's UI socket is listening, so it is retried until it
        // succeeds or the wait runs out.
        AuthorityJobsTest.waitFor(() -> {
            try {
                client.connect(IServiceMessage.class);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        // the desktop logs in with the account's password hash (made with the account's salt)
        client.login(null, null, "ann@example.com", here.getModel().getPassword(), null, false, null);
        Object login;
        // poll returns null after 60 seconds with no message. The loop skips messages of other
        // types and stops on a LoginResponseMessage or on null.
        do {
            login = receiver.received.poll(60, TimeUnit.SECONDS);
        } while (login != null && !(login instanceof LoginResponseMessage));
        // When the login fails, the assertion message includes its errors.
        assertTrue(String.valueOf(login) + (login != null ? ((LoginResponseMessage) login).getErrors() : ""), login != null && ((LoginResponseMessage) login).isSuccess());

        // the authority tells this service of the other computer
        final long[] otherGuid = new long[1];
        AuthorityJobsTest.waitFor(() -> {
            for (Computer c : here.getModel().getSocial().getComputers()) {
                // The other computer is the first one that is neither this computer nor the
                // authority.
                if (!c.isSelf() && !c.isCpc()) {
                    otherGuid[0] = c.getGuid();
                    return true;
                }
            }
            return false;
        });

        // the other service's user asks it to connect to this computer
        client.sendComputerConnect(here.getGuid());
        Object connected;
        do {
            connected = receiver.received.poll(60, TimeUnit.SECONDS);
        } while (connected != null && !(connected instanceof ComputerConnectedMessage && ((ComputerConnectedMessage) connected).getGuid() == here.getGuid()));
        assertTrue("the other service sees this one connected", connected != null);
        // This side is then checked too, using the guid found in the social model.
        AuthorityJobsTest.waitFor(() -> here.getPeer().isConnected(otherGuid[0]));
        assertEquals(IComputer.DisconnectedCode.CONNECTED, here.getPeer().getDisconnectedCode(otherGuid[0]));
    }
}
