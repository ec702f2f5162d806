/*
 * Returns the first non-empty machine id found in the listed files, with surrounding whitespace
 * such as the trailing newline trimmed off. It gives null when neither file yields one.
 */
package com.renrilin.service.storage;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The Linux machine id (systemd's /etc/machine-id, else D-Bus's).
 */
public class LinuxEndpointIdentifierProvider implements IEndpointIdentifierProvider {

    private static final Logger log = LoggerFactory.getLogger(LinuxEndpointIdentifierProvider.class);

    private static final Path[] MACHINE_ID_FILES = { Paths.get("/etc/machine-id"), Paths.get("/var/lib/dbus/machine-id") };

    @Override
    public String getEndpointIdentifier() {
        // The files are tried in order. An unreadable or blank first file moves the search on to
        // the second.
        for (Path file : MACHINE_ID_FILES) {
            try {
                final String id = new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim();
                if (!id.isEmpty()) {
                    return id;
                }
            } catch (IOException e) {
                // A missing file is an expected case here, so it is logged at debug level and not
                // thrown.
                log.debug("No machine id in {}: {}", file, e.toString());
            }
        }
        return null;
    }
}
