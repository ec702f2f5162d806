/*
 * Round-trips a data key through the destination's properties file. The key is wrapped with a
 * password and stored, then a fresh instance reads the file back and unwraps it. The key is then
 * removed and stored again, and a fresh read must find nothing.
 */
package com.renrilin.backup.manifest.target;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.archive.key.IArchiveKeyAbstractFactory;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The destination keeps the owner's data key wrapped with the private password in cp.properties; archive maintenance
 * opens it again with that password (as BackupManager.getDataKey does), or reads a custom key from its text form.
 */
public class TargetArchivePropertiesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void secureDataKeyStoredAndOpenedOnlyWithThePassword() throws Exception {
        // The file lives in the rule's temporary folder, which JUnit deletes after the test.
        final File file = new File(tmp.getRoot(), "cp.properties");
        final DataKey key = new DataKey();
        // store() writes the file. The separate instance below reads it back, so the assertions
        // check what reached disk rather than the first object's fields.
        new TargetArchiveProperties(file).setSecureDataKey(SecureDataKey.create(key, "pass phrase")).store();

        final IArchiveKeyAbstractFactory factory = ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1);
        final TargetArchiveProperties props = new TargetArchiveProperties(file);
        // Unwrapping with the same password through a V1 password-based encryptor must give back
        // exactly the bytes of the original key.
        assertArrayEquals(key.array(), props.getSecureDataKey()
                .getArchiveKey(factory.createPasswordBasedArchiveKeyEncryptor(null, "pass phrase")).getRawKey());
        // A wrong password yields null rather than throwing, and the assertion relies on that.
        assertNull(props.getSecureDataKey().getArchiveKey(factory.createPasswordBasedArchiveKeyEncryptor(null, "guess")));
        // No question-and-answer form of the key was ever set, so its getter stays null.
        assertNull(props.getSecureDataKeyQA());

        // removeSecureDataKey returns the properties so store() can be chained. The fresh instance
        // on the next line shows the removal was persisted.
        props.removeSecureDataKey().store();
        assertNull(new TargetArchiveProperties(file).getSecureDataKey());

        // The key's text form from encode() deserializes through the V1 serializer to the same raw
        // bytes, with no password involved.
        assertArrayEquals(key.array(), factory.createArchiveKeySerializer().deserialize(key.encode()).getRawKey());
    }
}
