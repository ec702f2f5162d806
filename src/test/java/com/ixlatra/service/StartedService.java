package com.ixlatra.service;

import static org.junit.Assert.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.service.ui.client.ServiceClient;
import com.ixlatra.service.ui.message.DataPasswordResponseMessage;
import com.ixlatra.service.ui.message.LoginResponseMessage;
import com.ixlatra.stub.authority.AuthorityStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * For the desktop's tests, as the README starts them: the authority stand-in and this JVM's service (CPService), each
 * on free loopback ports in the test's folder (EndToEndTest.writeConfig); on request the account and another computer
 * of it (a service in its own process, logged in through its UI socket). stop() ends them.
 */
public class StartedService {

    public static final String USER = "ann@example.com", PASSWORD = "secret1";

    public final CPService service;
    public final int uiPort;
    private final int authorityPort;
    private final AuthorityStandIn authority;
    /**
     * Null until startOtherComputer runs; stop checks it before ending the process.
     */
    private Process other;

    public StartedService(File folder) throws Exception {
        authorityPort = EndToEndTest.freePort();
        // The three-argument callback does nothing here.
        authority = new AuthorityStandIn(AuthorityStandIn.DEFAULT_GUID, authorityPort, new File(folder, "authority"), (n, g, t) -> { });
        authority.start();
        final File a = new File(folder, "A");
        uiPort = EndToEndTest.writeConfig(a, authorityPort);
        // Set after writeConfig and before the CPService is created, so the service starts on
        // folder A.
        System.setProperty("c42.app.commonDataFolder", a.getPath());
        service = new CPService();
        service.start();
    }

    /** Logs in through the UI socket of the service there (a new account: registers it); the password as sent. */
    public static void logIn(int uiPort, String password, boolean register) throws Exception {
        final EndToEndTest.Desktop desktop = new EndToEndTest.Desktop();
        final ServiceClient client = EndToEndTest.connect(desktop, uiPort);
        try {
            // With register, first and last names are sent and the account is created; without it,
            // the names are null and the existing account logs in. The client is stopped in
            // finally even when the assertion fails.
            client.login(register ? "Ann" : null, register ? "Lee" : null, USER, password, null, register, null);
            final LoginResponseMessage login = desktop.next(LoginResponseMessage.class);
            assertTrue(String.valueOf(login.getErrors()), login.isSuccess());
        } finally {
            client.stop();
        }
    }

    /**
     * Gives the account a private data password through the UI socket of this service (the authority keeps only the
     * data key under it), then logs in again: the login gives the service the key type it asks.
     */
    public void privateDataPassword(String dataPassword) throws Exception {
        final EndToEndTest.Desktop desktop = new EndToEndTest.Desktop();
        final ServiceClient client = EndToEndTest.connect(desktop, uiPort);
        try {
            client.updateDataPassword(dataPassword, true, null);
            final DataPasswordResponseMessage answer = desktop.next(DataPasswordResponseMessage.class);
            assertTrue(String.valueOf(answer.getErrors()), answer.isSuccess());
        } finally {
            client.stop();
        }
        // Logs in again with the password the model holds, so the call works whatever password the
        // account was registered with.
        logIn(uiPort, service.getModel().getPassword(), false);
    }

    /**
     * Registers the account here, then starts another computer of it (its own process and folder) and logs it in;
     * gives its guid once this service sees it as an available destination.
     */
    public long startOtherComputer(File folder) throws Exception {
        // The account must exist before the second computer logs in with it.
        logIn(uiPort, PASSWORD, true);
        final int uiB = EndToEndTest.writeConfig(folder, authorityPort);
        final ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dc42.app.commonDataFolder=" + folder,
                "-Dcore.log.path=" + new File(folder, "log"), CPService.class.getName());
        // Console logging sends the child's lines, "CPService started" among them, through the
        // redirect into out.txt, which the wait below reads.
        pb.environment().put("C42_CONSOLE_LOGGING_ENABLED", "true");
        pb.directory(folder);
        final File out = new File(folder, "out.txt");
        pb.redirectErrorStream(true).redirectOutput(out);
        other = pb.start();
        // redirectOutput creates out.txt at start, so the file exists when it is read.
        EndToEndTest.waitFor(() -> new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("CPService started"));
        logIn(uiB, service.getModel().getPassword(), false);
        final long[] guid = new long[1];
        // Polls until a computer other than this one and not a Cpc is an available target; if
        // several match, the last in the list wins. The array carries the guid out because the
        // lambda can only read effectively final locals.
        EndToEndTest.waitFor(() -> {
            for (Computer c : service.getModel().getSocial().getComputers()) {
                if (!c.isSelf() && !c.isCpc() && c.isAvailableTarget()) {
                    guid[0] = c.getGuid();
                }
            }
            return guid[0] != 0;
        });
        return guid[0];
    }

    /**
     * Gives the other process up to 10 seconds to end after destroy, before the in-JVM service and
     * the authority are stopped.
     */
    public void stop() throws Exception {
        if (other != null) {
            other.destroy();
            other.waitFor(10, TimeUnit.SECONDS);
        }
        CPService.stop();
        authority.stop();
        System.clearProperty("c42.app.commonDataFolder");
    }
}
