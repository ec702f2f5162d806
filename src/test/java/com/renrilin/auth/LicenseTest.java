/*
 * Checks License grants: a license holding a permission is authorized for it, one holding
 * Admin.ALL also for the test READ permission, and an empty license for nothing. It then writes
 * the reader license with Java serialization, reads it back, and checks the same answers on the
 * copy. PermissionUtils.init registers the admin permissions and TestPermission before any license
 * is built.
 */
package com.renrilin.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.PermissionUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class LicenseTest {

    /**
     * A one-constant permission for the test; its value is the prefix and the lowercased name, so
     * READ gives admin.test.read.
     */
    public enum TestPermission implements IPermission {
        READ;

        public static final String PREFIX = "admin.test";

        @Override
        public String getValue() {
            return PREFIX + "." + name().toLowerCase();
        }

        @Override
        public String getDescription() {
            return "test";
        }
    }

    @Test
    public void licenseGrantsWhatItsPermissionsCoverAfterSerializationToo() throws Exception {
        PermissionUtils.init(C42PermissionBase.Admin.class, TestPermission.class);
        License reader = new License(TestPermission.READ);
        License admin = new License(C42PermissionBase.Admin.ALL);

        assertTrue(reader.isAuthorized(TestPermission.READ));
        // A narrow permission does not grant the broader one.
        assertFalse(reader.isAuthorized(C42PermissionBase.Admin.ALL));
        // Admin.ALL covers the test's READ as well.
        assertTrue(admin.isAuthorized(TestPermission.READ));
        assertFalse(new License().isAuthorized(TestPermission.READ));

        // only the permission strings are stored; they resolve again after loading
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(reader);
        }
        // The restored copy must answer exactly as the original did.
        License loaded = (License) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(loaded.isAuthorized(TestPermission.READ));
        assertFalse(loaded.isAuthorized(C42PermissionBase.Admin.ALL));
    }
}
