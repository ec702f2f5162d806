/*
 * Makes the JVM's user, taken from user.name, the owner of a file through the default file system,
 * and returns a status code instead of throwing.
 */
package com.renrilin.os;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.UserPrincipal;

/**
 * The client's native file-system operations, done through java.nio.
 */
public class CPNative implements ICPNative {

    private static final Logger log = LoggerFactory.getLogger(CPNative.class);

    @Override
    public int setCurrentUserAsOwner(String path) {
        try {
            UserPrincipal user = FileSystems.getDefault().getUserPrincipalLookupService()
                    .lookupPrincipalByName(System.getProperty("user.name"));
            Files.setOwner(Paths.get(path), user);
            // 0 means the owner was set. 1 means the user lookup or the change failed or was
            // refused, which is logged; an unknown user name is an IOException.
            return 0;
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            log.warn("Unable to take ownership, path={}", path, e);
            return 1;
        }
    }
}
