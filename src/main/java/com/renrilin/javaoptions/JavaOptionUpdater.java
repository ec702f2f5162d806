/*
 * Edits a file of one option per line as plain text. Every method reads the whole file into a list
 * of lines and works on that list. Changes write the whole list back through a temporary sibling
 * file. An option's line is found by trimming it and testing the option's prefix; other lines are
 * kept unchanged. The methods are synchronized on the updater, which orders only callers that
 * share one instance.
 */
package com.renrilin.javaoptions;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Reads and changes the JVM options of the service's launch script: a file of JVM options, one a line (the form the
 * launchers read), e.g. {@code -Xmx1024m}. A change takes effect at the next start of the service.
 */
public class JavaOptionUpdater {

    private static final Logger log = LoggerFactory.getLogger(JavaOptionUpdater.class, "JOU:: ");

    /**
     * The options that the service changes, by the prefix that the value follows.
     */
    public enum Option {
        MEMORY_HEAP_MAX("-Xmx"),
        PREFER_IP4("-Djava.net.preferIPv4Stack=");

        private final String prefix;

        Option(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    private final Path launchScript;

    public JavaOptionUpdater(Path launchScript) {
        this.launchScript = launchScript;
    }

    public Path getLaunchScript() {
        return launchScript;
    }

    /**
     * The option's value in the launch script, empty when it is not set there.
     */
    public synchronized Optional<String> getOption(Option option) {
        for (String line : readLines()) {
            if (line.trim().startsWith(option.prefix)) {
                // E.g. "  -Xmx1024m " gives "1024m"; the first matching line wins.
                return Optional.of(line.trim().substring(option.prefix.length()));
            }
        }
        return Optional.empty();
    }

    public synchronized void setOption(Option option, String value) {
        List<String> lines = readLines();
        List<String> updated = new ArrayList<>();
        boolean set = false;
        for (String line : lines) {
            // The first matching line is replaced in place and later duplicates are dropped. E.g.
            // "-Xms256m", "-Xmx512m", "-Xmx2g" set to "1024m" gives "-Xms256m", "-Xmx1024m".
            if (line.trim().startsWith(option.prefix)) {
                if (!set) {
                    updated.add(option.prefix + value);
                    set = true;
                }
            } else {
                updated.add(line);
            }
        }
        if (!set) {
            // With no matching line, the option goes at the end; the value is written as given,
            // e.g. "true" for PREFER_IP4.
            updated.add(option.prefix + value);
        }
        writeLines(updated);
        log.info("Set {} to {} in {}", option, value, launchScript);
    }

    public synchronized void removeOption(Option option) {
        List<String> updated = new ArrayList<>();
        for (String line : readLines()) {
            // Every matching line is dropped, duplicates included.
            if (!line.trim().startsWith(option.prefix)) {
                updated.add(line);
            }
        }
        writeLines(updated);
        log.info("Removed {} from {}", option, launchScript);
    }

    private List<String> readLines() {
        try {
            // A missing file reads as empty, so setOption creates it; the file is decoded as
            // UTF-8, and a byte that cannot be decoded fails the read.
            return Files.exists(launchScript) ? Files.readAllLines(launchScript, StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException e) {
            // I/O errors become unchecked, so callers see them without a throws clause.
            throw new UncheckedIOException("Unable to read the launch script " + launchScript, e);
        }
    }

    private void writeLines(List<String> lines) {
        try {
            // Writing to a sibling first means a failed write leaves the script as it was; only
            // the move then replaces it.
            Path tmp = launchScript.resolveSibling(launchScript.getFileName() + ".tmp");
            Files.write(tmp, lines, StandardCharsets.UTF_8);
            Files.move(tmp, launchScript, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to write the launch script " + launchScript, e);
        }
    }
}
