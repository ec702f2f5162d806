/*
 * Runs the KeystoreBuilder command-line tool in a separate JVM and checks its output and exit
 * code. The first test makes an RSA key pair and a self-signed certificate, writes them as DER
 * files and has the tool build a JKS keystore. It then loads that keystore and compares alias, key
 * and certificate. The second test checks the exit codes for a wrong argument count and for a
 * missing key file.
 */
package com.renrilin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeystoreBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    @SuppressWarnings("deprecation")
    public void writesKeystoreThatLoadsWithItsAlias() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        // The tool reports the key as PKCS#8, which is the form getEncoded gives for an RSA
        // private key in Java.
        kpg.initialize(2048);
        KeyPair pair = kpg.generateKeyPair();
        X509V1CertificateGenerator gen = new X509V1CertificateGenerator();
        X500Principal name = new X500Principal("CN=keystore test");
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(name);
        gen.setSubjectDN(name);
        // Validity starts a minute back so that the certificate is already valid despite small
        // clock differences, and ends one day ahead.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(pair.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate cert = gen.generate(pair.getPrivate());

        File key = tmp.newFile("server.key.der");
        Files.write(key.toPath(), pair.getPrivate().getEncoded());
        File crt = tmp.newFile("server.crt");
        Files.write(crt.toPath(), cert.getEncoded());
        // Not created beforehand; the tool writes it.
        File ks = new File(tmp.getRoot(), "server.jks");

        // Arguments in order: private key file, certificate file, keystore path, alias, password.
        Result r = run(key.getPath(), crt.getPath(), ks.getPath(), "tomcat", "changeit");

        // The captured output is the assertion message, so a failing exit code shows what the tool
        // printed.
        assertEquals(r.out, 0, r.exit);
        assertTrue(r.out, r.out.contains("Read private key, algorithm: RSA, format: PKCS#8"));
        KeyStore loaded = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(ks)) {
            loaded.load(in, "changeit".toCharArray());
        }
        assertEquals(Arrays.asList("tomcat"), Collections.list(loaded.aliases()));
        assertTrue(loaded.isKeyEntry("tomcat"));
        Key read = loaded.getKey("tomcat", "changeit".toCharArray());
        assertArrayEquals(pair.getPrivate().getEncoded(), read.getEncoded());
        assertEquals(cert, loaded.getCertificateChain("tomcat")[0]);
    }

    @Test
    public void badUsageExitsOneAndMissingKeyExitsTwo() throws Exception {
        // Four arguments where five are needed gives exit 1 and the usage text.
        Result usage = run("only", "four", "args", "given");
        assertEquals(1, usage.exit);
        assertTrue(usage.out, usage.out.contains("Usage: KeystoreBuilder <private key file>"));

        File missing = new File(tmp.getRoot(), "none.der");
        // The same missing path is given for key and certificate, and the expected message names
        // the private key file with exit 2.
        Result failed = run(missing.getPath(), missing.getPath(), new File(tmp.getRoot(), "ks").getPath(), "a", "pw");
        assertEquals(2, failed.exit);
        assertTrue(failed.out, failed.out.contains("Could not find private key file " + missing.getPath()));
        assertTrue(failed.out, failed.out.contains("An exception has occured"));
    }

    private static final class Result {
        int exit;
        String out;
    }

    private static Result run(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), KeystoreBuilder.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // redirectErrorStream merges stderr into stdout, so one read captures both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Result r = new Result();
        // All output is read before waitFor, since waiting first could block once the process
        // fills the pipe.
        r.out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        r.exit = p.waitFor();
        return r;
    }
}
