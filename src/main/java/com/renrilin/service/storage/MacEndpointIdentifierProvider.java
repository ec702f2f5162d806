/*
 * Runs ioreg and scans its output line by line for the platform UUID. It returns the first quoted
 * value it finds, or null when the command fails or prints no match.
 */
package com.renrilin.service.storage;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Mac's hardware UUID (IOPlatformUUID of the platform expert device, as ioreg shows it).
 */
public class MacEndpointIdentifierProvider implements IEndpointIdentifierProvider {

    private static final Logger log = LoggerFactory.getLogger(MacEndpointIdentifierProvider.class);

    /**
     * Group 1 is the text between the quotes after the equals sign. For example, the line
     * "IOPlatformUUID" = "ABC-123" gives ABC-123.
     */
    private static final Pattern PLATFORM_UUID = Pattern.compile("\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"");

    @Override
    public String getEndpointIdentifier() {
        try {
            final Process process = new ProcessBuilder("/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice")
                    .redirectErrorStream(true).start();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    final Matcher m = PLATFORM_UUID.matcher(line);
                    if (m.find()) {
                        return m.group(1);
                    }
                }
            } finally {
                // Runs even after the early return, since the scan can stop while ioreg is still
                // running.
                process.destroy();
            }
        } catch (Exception e) {
            // Any failure, such as ioreg not being found or a read error, is only logged and leads
            // to the null below.
            log.warn("Unable to read the platform UUID: {}", e.toString());
        }
        return null;
    }
}
