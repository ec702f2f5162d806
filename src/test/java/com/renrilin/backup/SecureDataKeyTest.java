/*
 * Wraps a fresh DataKey with SecureDataKey.create, writes it out with toProperty and reads it back
 * with fromProperty. getDataKey must then return an equal key for the right password, and null for
 * a wrong or empty one.
 */
package com.renrilin.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A data key kept under a password, as the authorizer stores it and the restore password prompt opens it.
 */
public class SecureDataKeyTest {

    @Test
    public void theKeyOpensOnlyWithItsPassword() {
        DataKey key = new DataKey();
        SecureDataKey secure = SecureDataKey.fromProperty(SecureDataKey.create(key, "s3cret pass").toProperty());
        assertEquals(key, secure.getDataKey("s3cret pass"));
        assertNull(secure.getDataKey("wrong pass"));
        assertNull(secure.getDataKey(""));
    }
}
