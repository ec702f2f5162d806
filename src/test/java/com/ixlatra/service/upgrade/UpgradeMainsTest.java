/*
 * Runs the main methods of PatchManager and UpgradeFaker each in a separate JVM and checks what
 * they print. runMain starts the java binary and class path of the test's own JVM, in the temp
 * folder, with errors merged into one output file, waits up to 30 seconds for exit code 0 and
 * returns the output. The first test puts a script in bin and waits for the marker file it writes;
 * the second reads two times from the output and checks that they are 20 years apart.
 */
package com.ixlatra.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mains of PatchManager and UpgradeFaker, run as the README says: a java process in the install folder.
 */
public class UpgradeMainsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String runMain(Class<?> main) throws Exception {
        final File out = tmp.newFile(main.getSimpleName() + ".out");
        final ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), main.getName()).directory(tmp.getRoot()).redirectOutput(out)
                .redirectErrorStream(true);
        // the install folder's bin on the PATH, as the README starts the tools
        pb.environment().put("PATH", new File(tmp.getRoot(), "bin") + File.pathSeparator + System.getenv("PATH"));
        final Process p = pb.start();
        // waitFor returns false on timeout, so a main that hangs fails here instead of blocking
        // the suite.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // The file is read only after the process has exited, so the output is complete.
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }

    /** PatchManager's main starts the patch test script bin/patch-test2.sh (without waiting for it). */
    @Test
    public void patchManagerMainStartsThePatchTestScript() throws Exception {
        final File bin = tmp.newFolder("bin");
        final File done = new File(bin, "ran");
        final File script = new File(bin, "patch-test2.sh");
        // The script only creates the marker file, so the marker's existence shows the script ran.
        Files.write(script.toPath(), "#!/bin/sh\ntouch ran\n".getBytes(StandardCharsets.UTF_8));
        // setExecutable returns false when the permission cannot be changed, which would stop the
        // script from starting.
        assertTrue(script.setExecutable(true));
        final String out = runMain(PatchManager.class);
        assertTrue(out, out.contains("***** AFTER *****"));
        // The main does not wait for the script, so the test polls every 50 ms for up to 10
        // seconds.
        final long end = System.currentTimeMillis() + 10000L;
        while (!done.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        assertTrue(done.exists());
    }

    /** UpgradeFaker's main prints the time now and 20 years on (the fake upgrade's far version). */
    @Test
    public void upgradeFakerMainPrintsTheTimeTwentyYearsOn() throws Exception {
        final String out = runMain(UpgradeFaker.class);
        final Matcher now = Pattern.compile("Time now: (\\d+)").matcher(out);
        final Matcher later = Pattern.compile("20 years from now: (\\d+)").matcher(out);
        assertTrue(out, now.find() && later.find());
        // The difference in milliseconds is divided by the milliseconds of a 365.25-day year,
        // 31557600000; a difference of 631152000000 ms gives exactly 20.0.
        final double years = (Long.parseLong(later.group(1)) - Long.parseLong(now.group(1))) / (365.25 * 24 * 3600 * 1000);
        // The 0.01 tolerance is about 3.65 days, so twenty years of 365 days, five days short,
        // would not pass.
        assertEquals(20.0, years, 0.01);
    }
}
