/*
 * Checks three rule sets without a running service: CPVersion.checkVersions against our own
 * version and minimum, CPRule.isTarget for computers under a FREE licence or none, and the
 * ComputerUniqueId identity file. The identity test authorizes, reloads from the file and
 * compares, then tries a private password and a custom key, and finally cleans the identity.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the authorization rests on: which versions may talk, which computers the licence lets this computer back
 * up to, and what an authorization leaves in the identity.
 */
public class AuthorizationRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void versionsTalkOnlyWithinEachOthersMinimum() {
        final long ours = CPVersion.getVersion();
        final long ourMinimum = CPVersion.getMinimumVersion();
        // The second and third arguments are the remote's minimum and version, as the assertion
        // messages read them; a remote with our minimum and our version is accepted.
        assertTrue(CPVersion.checkVersions(1L, ourMinimum, ours));
        // A remote whose minimum is ours+1 needs more than we have, so it is refused.
        assertFalse("the remote needs a newer version than ours", CPVersion.checkVersions(1L, ours + 1, ours + 1));
        // A remote at ourMinimum-1 is below what we accept.
        assertFalse("the remote is older than our minimum", CPVersion.checkVersions(1L, ourMinimum - 1, ourMinimum - 1));
    }

    @Test
    public void theUnpaidLicenceCountsNoDestination() {
        final CPLicense unpaid = new CPLicense();
        unpaid.setType(CPLicense.Type.FREE);
        final Computer friend = new Computer(7L);
        friend.setTarget(true);
        final Computer authority = new Computer(42L);
        authority.setTarget(true);
        authority.setCpc(true);
        // Under FREE, neither a plain target nor the authority counts as a destination, and a null
        // licence counts none either.
        assertFalse(CPRule.isTarget(friend, unpaid));
        assertFalse(CPRule.isTarget(authority, unpaid));
        assertFalse(CPRule.isTarget(friend, null));
    }

    @Test
    public void authorizationIsKeptInTheIdentityAndACustomKeyOutlivesIt() throws Exception {
        final File file = new File(tmp.getRoot(), "identity");
        ComputerUniqueId id = ComputerUniqueId.load(file);
        final DataKey dataKey = new DataKey();
        id.authorize(null, dataKey, SecurityKeyType.AccountPassword, 1234L);
        // The public transport key is kept to check that a reload keeps the same key pair.
        final byte[] transportKey = id.getTransportKeyPair().getPublic().getEncoded();

        id = ComputerUniqueId.load(file);
        assertEquals(dataKey, id.getDataKey());
        assertEquals(Long.valueOf(1234L), id.getAuthDate());
        // ISO-8859-1 maps each byte to one char, so comparing the strings compares the encoded
        // keys byte for byte.
        assertEquals(new String(transportKey, "ISO-8859-1"), new String(id.getTransportKeyPair().getPublic().getEncoded(), "ISO-8859-1"));

        // a private password: the authority holds no data key
        id.authorize(null, null, SecurityKeyType.PrivatePassword, 1235L);
        // Authorized with a private password and no key, the identity reports no data key.
        assertFalse(id.isDataKey());

        // a custom key stays when the authority gives none
        final DataKey custom = new DataKey();
        id.setDataKey(custom, SecurityKeyType.CustomKey);
        // Authorizing with no key under CustomKey keeps the key set just before; after a reload,
        // both the key and its type are the custom ones.
        id.authorize(null, null, SecurityKeyType.CustomKey, 1236L);
        id = ComputerUniqueId.load(file);
        assertEquals(custom, id.getDataKey());
        assertEquals(SecurityKeyType.CustomKey, id.getSecurityKeyType());
        // clean(true) leaves no data key in the file, so a fresh load has none.
        id.clean(true);
        assertNull(ComputerUniqueId.load(file).getDataKey());
    }
}
