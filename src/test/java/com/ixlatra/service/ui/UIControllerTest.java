/*
 * Starts a real CPService in a temporary folder and talks to it over its UI port with a
 * ServiceClient, as the desktop would, checking that UIController answers each request. @Before
 * writes a config with free UI and peer ports, an authority address where nothing listens and a
 * history log inside the folder. It then starts the service and waits for the client's connected
 * callback. Answers arrive asynchronously on Desktop's queue; next returns the first one of a
 * requested type and keeps the others in seen, so a test can ask for answers in any order. @After
 * stops the client and the static service and clears the folder property.
 */
package com.ixlatra.service.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.AlertCountMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.CommandResponseMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.renrilin.auth.License;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The desktop's client (ServiceClient) asks the started service and gets each answer from UIController.
 */
public class UIControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The desktop's receiver: every message the service sends it. */
    public static class Desktop implements IClientReceiver {
        final CountDownLatch connected = new CountDownLatch(1);
        /**
         * Filled on the client's thread; only next takes messages from it.
         */
        final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        public void connected() {
            connected.countDown();
        }

        public void disconnected() {
        }

        public void receiveMessage(Message message) {
            received.add(message);
        }
    }

    private final Desktop desktop = new Desktop();
    /**
     * Messages taken off the queue but not yet asked for. Only the test thread uses this list.
     */
    private final List<Message> seen = new ArrayList<Message>();
    private CPService service;
    private ServiceClient client;

    @Before
    public void startServiceAndConnect() throws Exception {
        System.setProperty("c42.app.commonDataFolder", tmp.getRoot().getPath());
        int uiPort = freePort();
        // the service's config before its first start: its UI port (and peer port) free on this machine
        File conf = new File(tmp.getRoot(), "conf");
        conf.mkdirs();
        ServiceConfig config = new ServiceConfig(new File(conf, ServiceConfig.CONFIG_ID + ".xml"), CPService.getAppBaseName());
        // The config is loaded first, so the values set below go on top of what load gives, and
        // save writes the whole config.
        config.load(CPService.getAppBaseName());
        config.serviceUI.servicePort.setValue(uiPort);
        config.location.setValue("127.0.0.1:" + freePort()); // the peer port
        // freePort closes its socket at once, so nothing listens at this authority address, and
        // the login tests rely on the authority being unreachable.
        config.servicePeer.authority.getValue().setAddress("127.0.0.1:" + freePort()); // no authority there
        // The history log is written under the temporary root.
        config.historyLog.setPattern(new File(tmp.getRoot(), "history.log").getPath());
        config.save(false);
        service = new CPService();
        service.start();
        client = new ServiceClient("CPD", desktop, new Location("127.0.0.1", uiPort));
        client.connect(IServiceMessage.class);
        assertTrue(desktop.connected.await(10, TimeUnit.SECONDS));
    }

    @After
    public void stop() {
        if (client != null) {
            client.stop();
        }
        CPService.stop();
        System.clearProperty("c42.app.commonDataFolder");
    }

    /**
     * Status, config (a changed one saved), computers, backup stats, history log, alerts and a command: each
     * request is answered.
     */
    @Test(timeout = 60000)
    public void desktopRequestsAreAnswered() throws Exception {
        client.getApplicationStatus();
        // The request methods return nothing; each answer comes back as a message on the queue.
        StatusResponseMessage status = next(StatusResponseMessage.class);
        assertNotNull(status);

        client.getConfig();
        ServiceConfig config = new ServiceConfig();
        // The XML is parsed into a new ServiceConfig so that one value can be changed and the
        // whole config sent back.
        config.fromXml(next(GetConfigResponseMessage.class).getConfigXml());
        config.serviceUI.showFullFilePath.setValue(true);
        client.updateConfig(config, null);
        assertTrue(next(UpdateConfigResponseMessage.class).isSuccess());
        assertTrue(service.getConfig().serviceUI.showFullFilePath.getValue());
        // The saved file is read as well, so the update must reach the disk and not only the
        // service's in-memory config.
        String saved = new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "conf/service.xml").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("showFullFilePath>true<"));

        client.getComputers(false);
        boolean self = false;
        for (Computer c : next(ComputersMessage.class).getComputers()) {
            // The loop looks for the service's own guid among the computers; |= keeps the flag
            // true once it is found.
            self |= c.getGuid() == service.getGuid();
        }
        assertTrue(self);

        client.getBackupStatsSummary();
        assertNotNull(next(BackupStatsSummaryMessage.class).getStats());

        client.getHistoryLogFile();
        String history = new String(next(GetHistoryLogResponseMessage.class).getHistoryBytes(), StandardCharsets.UTF_8);
        // The history is requested after the config update, and the test expects that save to have
        // left a "Settings saved" entry in it.
        assertTrue(history, history.contains("Settings saved"));

        client.getAlerts();
        // getAlerts is answered with two messages, the list and the count; next takes each by
        // type, whatever order they arrive in.
        assertTrue(next(AlertListMessage.class).getAlerts().isEmpty());
        assertEquals(0, next(AlertCountMessage.class).getCount());

        // a command (the registry's alert.add) answers with its result, and the UIs get the new alert
        client.sendCommand("alert.add 7 Title Text", null, "alert");
        CommandResponseMessage command = next(CommandResponseMessage.class);
        assertTrue(command.isSuccess());
        assertEquals(1, command.getResults().size());
        // The new alert arrives in an AlertListMessage, and its guid ends with "|7", the 7 passed
        // to alert.add.
        String guid = next(AlertListMessage.class).getAlerts().get(0).getGuid();
        assertTrue(guid, guid.endsWith("|7"));
        // Removing the alert by guid brings back an AlertListMessage that is now empty.
        client.removeAlert(guid);
        assertTrue(next(AlertListMessage.class).getAlerts().isEmpty());
    }

    /** A login without the email is refused with its error code, before the authority is asked. */
    @Test(timeout = 60000)
    public void loginWithoutEmailGetsItsErrorCode() throws Exception {
        // An empty email string is refused with Global.SYSTEM as the first error id.
        client.login("first", "last", "", "secret", null, false, null);
        LoginResponseMessage login = next(LoginResponseMessage.class);
        assertFalse(login.isSuccess());
        assertEquals(CPErrors.Global.SYSTEM, login.getErrors().get(0).getId());
    }

    /**
     * Authorized earlier, the authority away: a wrong password is refused with its code, the right one taken.
     */
    @Test(timeout = 60000)
    public void passwordIsCheckedWhileTheAuthorityIsAway() throws Exception {
        // The model is marked authorized with the hash of "secret" as its stored password, and the
        // login below is expected to be checked against that hash, since the authority is
        // unreachable.
        service.getModel().authorize(new License(), null, StringHasher.C42.hash("secret"));
        client.login("", "", "me@example.com", "wrong", null, false, null);
        assertEquals(CPErrors.Login.INCORRECT_LOGIN_PASSWORD, next(LoginResponseMessage.class).getErrors().get(0).getId());
        client.login("", "", "me@example.com", "secret", null, false, null);
        assertTrue(next(LoginResponseMessage.class).isSuccess());
    }

    /** The first message of the type the service sent (those of other types stay for later). */
    private <T> T next(Class<T> type) throws InterruptedException {
        // Each call has a 20-second deadline of its own, inside the test's 60-second timeout.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // seen is scanned first, so a message received during an earlier call is returned
            // before any new one.
            for (Message m : seen) {
                if (type.isInstance(m)) {
                    // The remove is followed at once by return, so the loop never goes on over the
                    // changed list.
                    seen.remove(m);
                    return type.cast(m);
                }
            }
            // The method waits up to 1 second for a new message, adds it to seen and rescans. With
            // 20 one-second polls, a message can arrive up to the deadline.
            Message m = desktop.received.poll(1, TimeUnit.SECONDS);
            if (m != null) {
                seen.add(m);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static int freePort() throws Exception {
        // Port 0 on all interfaces gives a free port, and the socket closes before the port is
        // returned so the service can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
