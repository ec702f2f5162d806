package com.ixlatra.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.EndToEndTest.Desktop;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.LoginRequestMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The started service with the authority stand-in: Authorizer registers, logs in and is refused with a wrong
 * password (and the stand-in a username that is no email), the names registered come back; deauthorize is confirmed
 * and the old login key refused; getlogs and send.log, run through the service's executor, reach the stand-in.
 */
public class AuthorityCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AuthorityStandIn authority;
    private CPService service;
    private ServiceClient client;
    /** What the stand-in received: the file it kept, the sending computer, the ticket. */
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
    /**
     * Receives the service's messages to the client; tests read login answers from it with next.
     */
    private final Desktop desktop = new Desktop();

    @Before
    public void start() throws Exception {
        // writeConfig gives the service the authority's port and returns the ui port that the
        // client connects to.
        final int port = EndToEndTest.freePort();
        authority = new AuthorityStandIn(AuthorityStandIn.DEFAULT_GUID, port, tmp.newFolder("authority"),
                (fileName, guid, ticket) -> received.add(new Object[] { fileName, guid, ticket }));
        authority.start();
        final File folder = tmp.newFolder("service");
        final int uiPort = EndToEndTest.writeConfig(folder, port);
        // Set before the service is created, so it runs in the temporary folder.
        System.setProperty("c42.app.commonDataFolder", folder.getPath());
        service = new CPService();
        service.start();
        // The service log lives under the test folder, where the log test writes the service.log.0
        // that getlogs and send.log pick up.
        service.getConfig().serviceLog.setPattern(new File(folder, "log/service.log").getPath());
        client = EndToEndTest.connect(desktop, uiPort);
    }

    @After
    public void stop() {
        // client is null when start failed before connecting.
        if (client != null) {
            client.stop();
        }
        CPService.stop();
        authority.stop();
        System.clearProperty("c42.app.commonDataFolder");
    }

    /**
     * Registers or logs in as Ann Lee; authorize itself returns null, and the answer is the next
     * LoginResponseMessage.
     */
    private LoginResponseMessage authorize(String password, boolean register) throws Exception {
        assertNull(Authorizer.authorize(new LoginRequestMessage("Ann", "Lee", "ann@example.com", password, register, null, null)));
        return desktop.next(LoginResponseMessage.class);
    }

    @Test(timeout = 120000)
    public void authorizerRegistersLogsInAndIsRefusedAWrongPassword() throws Exception {
        // PeerController.register asks no rules: the authority refuses a username that is no email
        assertNull(service.getPeer().register("Ann", "Lee", "ann", "secret1", null, new LoginRequestMessage("Ann", "Lee", "ann", "secret1", true, null, null)));
        // The first error's id for the username "ann" is INVALID_EMAIL.
        assertEquals(CPErrors.Login.INVALID_EMAIL, desktop.next(LoginResponseMessage.class).getErrors().get(0).getId());
        final LoginResponseMessage registered = authorize("secret1", true);
        assertTrue(String.valueOf(registered.getErrors()), registered.isSuccess());
        assertTrue(service.getModel().isAuthorized());
        assertEquals("Ann Lee", service.getMyUser().getFirstName() + " " + service.getMyUser().getLastName());
        // A new registration holds the free licence.
        assertTrue(((CPLicense) service.getModel().getLicense()).isFree());
        // key show: the data key the authority keeps for the account
        assertNotNull(service.getComputerUniqueId().getDataKey());
        // "key show" returns the same data key that the identity holds.
        assertEquals(service.getComputerUniqueId().getDataKey(), service.runCommand("key show").get(0).getResult());

        // wrong12 gets INCORRECT_LOGIN_PASSWORD, and the right password then succeeds again, so
        // the refusal left the account usable.
        assertEquals(CPErrors.Login.INCORRECT_LOGIN_PASSWORD, authorize("wrong12", false).getErrors().get(0).getId());
        assertTrue(authorize("secret1", false).isSuccess());
    }

    /** A login keeps each computer's settings: the config stored at the first login, before its computers came, is no default. */
    @Test(timeout = 120000)
    public void aLoginKeepsTheComputersSettings() throws Exception {
        // Registers through the peer directly, then logs in through Authorizer; after the login, a
        // config for this computer's guid must exist.
        assertNull(service.getPeer().register("Ann", "Lee", "ann@example.com", "secret1", null,
                new LoginRequestMessage("Ann", "Lee", "ann@example.com", "secret1", true, null, null)));
        assertTrue(desktop.next(LoginResponseMessage.class).isSuccess());
        assertTrue(authorize("secret1", false).isSuccess());
        assertNotNull(service.getConfig().socialNetwork.computerConfigs.get(service.getGuid()));
    }

    /** deauthorize, confirmed by the authority; the login key it held, kept by a copy of this computer, no longer logs in. */
    @Test(timeout = 120000)
    public void aDeauthorizedComputersLoginKeyNoLongerLogsIn() throws Exception {
        assertTrue(authorize("secret1", true).isSuccess());
        final ILicense license = service.getModel().getLicense();
        final DataKey loginKey = service.getModel().getLoginKey();
        // The result only confirms that the command was forwarded; the wait below is for the
        // authority's answer to take effect.
        assertEquals("Command forwarded to CPC.", service.runCommand("deauthorize").get(0).getResult());
        EndToEndTest.waitFor(() -> !service.getModel().isAuthorized());
        // Puts back the licence and login key held before deauthorize and sends authorize again;
        // the service must return to unauthorized, so the old key is refused.
        service.getModel().authorize(license, loginKey, null);
        service.getPeer().sendAuthorize();
        EndToEndTest.waitFor(() -> !service.getModel().isAuthorized());
    }

    @Test(timeout = 120000)
    public void getlogsAndSendLogReachTheAuthority() throws Exception {
        final File log = new File(tmp.getRoot(), "service/log/service.log.0");
        // One line goes into the file the log pattern points to, with the .0 suffix.
        Files.write(log.toPath(), "a line of the service log\n".getBytes(StandardCharsets.UTF_8));

        final CommandResult getlogs = service.runCommand("getlogs 7").get(0);
        assertTrue(String.valueOf(getlogs), getlogs.isSuccess());
        final File zip = new File((String) getlogs.getResult());
        // The zip name starts with the ticket 7, then "_cl_", then the guid and an underscore.
        assertTrue(zip.getName(), zip.getName().startsWith("7_cl_" + service.getGuid() + "_"));
        Object[] got = received.poll(30, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(service.getGuid(), got[1]);
        assertEquals(7L, got[2]);
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File((String) got[0]).toPath()));

        assertTrue(service.runCommand("send.log").get(0).isSuccess());
        got = received.poll(30, TimeUnit.SECONDS);
        assertNotNull(got);
        // send.log delivers the log file itself, kept under a name ending in "-service.log.0" and
        // holding the line written above.
        assertTrue((String) got[0], ((String) got[0]).endsWith("-service.log.0"));
        assertEquals("a line of the service log\n", new String(Files.readAllBytes(new File((String) got[0]).toPath()), StandardCharsets.UTF_8));
    }
}
