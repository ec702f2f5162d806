/*
 * Copies what a URL returns into a local file, with a 60 second timeout for the connect and for
 * each read. HTTP answers are checked for status 200 first; other URL schemes go straight to the
 * copy.
 */
package com.renrilin.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Downloads a URL into a file.
 */
public final class WGet {

    private static final int TIMEOUT = 60000;

    private WGet() {
    }

    /**
     * @return the file, holding what the URL gave
     * @throws IOException when the server answers other than 200 OK or the connection fails
     */
    public static File download(URL url, File file) throws IOException {
        final URLConnection c = url.openConnection();
        c.setConnectTimeout(TIMEOUT);
        c.setReadTimeout(TIMEOUT);
        // getResponseCode() sends the request and waits for the status, so this check happens
        // before any body is read. Any status but 200 throws, including 204 or a 3xx that was not
        // followed.
        if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("Unable to download " + url + ", HTTP " + ((HttpURLConnection) c).getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            // REPLACE_EXISTING overwrites a file already at the path instead of failing.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }
}
