/*
 * Starts a service in a temporary folder, changes its licence twice through changeLicense and
 * restarts it to check what was stored. The first change gives a licence with the hashed password
 * "secret"; the second gives a licence named "changed" with a null password. After the restart the
 * name is the second's, the licence is not the local one, and "secret" still matches.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrilin.auth.License;
import com.renrilin.crypto.StringHasher;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CPServiceLicenseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopService() {
        CPService.stop();
        // Clears the data folder property so it does not reach the next test.
        System.clearProperty("c42.app.commonDataFolder");
    }

    /**
     * An account answer from the authority (CPCReceiver) changes the license and password; an answer without a
     * password keeps the one held; both outlive a restart.
     */
    @Test
    public void changedLicenseAndPasswordAreKept() throws Exception {
        ServiceTestFolder.use(tmp.getRoot());
        CPService service = new CPService();
        service.start();
        // The password goes in hashed by StringHasher.C42, and after the restart isPasswordMatch
        // checks "secret" against it.
        service.changeLicense(new License(), StringHasher.C42.hash("secret"), false);
        final License changed = new License();
        changed.setName("changed");
        // The null password keeps the hash from the first change.
        service.changeLicense(changed, null, false);
        CPService.stop();

        service = new CPService();
        service.start();
        assertEquals("changed", service.getModel().getLicense().getName());
        // The licence set through changeLicense reads as not local after the restart.
        assertFalse(service.getModel().isLocalLicense());
        assertTrue(service.getModel().isPasswordMatch("secret"));
    }
}
