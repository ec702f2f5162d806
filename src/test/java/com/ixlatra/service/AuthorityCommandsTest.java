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
 * The started service with the authority stand-in: 013's Authorizer registers, logs in and is refused with a wrong
 * password; getlogs and send.log, run through the service's executor, reach the stand-in.
 */
public class AuthorityCommandsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AuthorityStandIn authority;
    private CPService service;
    private ServiceClient client;
    /** What the stand-in received: the file it kept, the sending computer, the ticket. */
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
    private final Desktop desktop = new Desktop();

    @Before
    public void start() throws Exception {
        final int port = EndToEndTest.freePort();
        authority = new AuthorityStandIn(AuthorityStandIn.DEFAULT_GUID, port, tmp.newFolder("authority"),
                (fileName, guid, ticket) -> received.add(new Object[] { fileName, guid, ticket }));
        authority.start();
        final File folder = tmp.newFolder("service");
        final int uiPort = EndToEndTest.writeConfig(folder, port);
        System.setProperty("c42.app.commonDataFolder", folder.getPath());
        service = new CPService();
        service.start();
        service.getConfig().serviceLog.setPattern(new File(folder, "log/service.log").getPath());
        client = EndToEndTest.connect(desktop, uiPort);
    }

    @After
    public void stop() {
        if (client != null) {
            client.stop();
        }
        CPService.stop();
        authority.stop();
        System.clearProperty("c42.app.commonDataFolder");
    }

    private LoginResponseMessage authorize(String password, boolean register) throws Exception {
        assertNull(Authorizer.authorize(new LoginRequestMessage("Ann", "Lee", "ann@example.com", password, register, null, null)));
        return desktop.next(LoginResponseMessage.class);
    }

    @Test(timeout = 120000)
    public void authorizerRegistersLogsInAndIsRefusedAWrongPassword() throws Exception {
        final LoginResponseMessage registered = authorize("secret1", true);
        assertTrue(String.valueOf(registered.getErrors()), registered.isSuccess());
        assertTrue(service.getModel().isAuthorized());
        assertTrue(((CPLicense) service.getModel().getLicense()).isFree());
        // key show: the data key the authority keeps for the account
        assertNotNull(service.getComputerUniqueId().getDataKey());
        assertEquals(service.getComputerUniqueId().getDataKey(), service.runCommand("key show").get(0).getResult());

        assertEquals(CPErrors.Login.INCORRECT_LOGIN_PASSWORD, authorize("wrong12", false).getErrors().get(0).getId());
        assertTrue(authorize("secret1", false).isSuccess());
    }

    @Test(timeout = 120000)
    public void getlogsAndSendLogReachTheAuthority() throws Exception {
        final File log = new File(tmp.getRoot(), "service/log/service.log.0");
        Files.write(log.toPath(), "a line of the service log\n".getBytes(StandardCharsets.UTF_8));

        final CommandResult getlogs = service.runCommand("getlogs 7").get(0);
        assertTrue(String.valueOf(getlogs), getlogs.isSuccess());
        final File zip = new File((String) getlogs.getResult());
        assertTrue(zip.getName(), zip.getName().startsWith("7_cl_" + service.getGuid() + "_"));
        Object[] got = received.poll(30, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(service.getGuid(), got[1]);
        assertEquals(7L, got[2]);
        assertArrayEquals(Files.readAllBytes(zip.toPath()), Files.readAllBytes(new File((String) got[0]).toPath()));

        assertTrue(service.runCommand("send.log").get(0).isSuccess());
        got = received.poll(30, TimeUnit.SECONDS);
        assertNotNull(got);
        assertTrue((String) got[0], ((String) got[0]).endsWith("-service.log.0"));
        assertEquals("a line of the service log\n", new String(Files.readAllBytes(new File((String) got[0]).toPath()), StandardCharsets.UTF_8));
    }
}
