/*
 * Covers two ways the service loses its authorization and checks that each outlives a restart. One
 * is the authority's deauthorize message, handed to a CPCReceiver for a service whose backup
 * BackupServerV1Test set up. The other is a direct deauthorize with a new guid on a service
 * started in ServiceTestFolder. Each test stops the service and starts a new CPService on the same
 * folder to read what was kept; the After method stops the service that BackupServerV1Test
 * manages.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.cpc.message.CPCDeauthorizeComputerMessage;
import com.ixlatra.service.peer.CPCReceiver;
import com.renrilin.backup.BackupServerV1Test;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CPServiceDeauthorizeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopService() {
        BackupServerV1Test.stopService();
    }

    /**
     * The authority deauthorizes this computer (CPCReceiver): the backup stops and is torn down, the authority's
     * licence goes, and the next start leaves the computer unauthorized, its backup not set up.
     */
    @Test
    public void theAuthoritysDeauthorizeEndsTheBackupAndTheLicence() throws Exception {
        CPService service = BackupServerV1Test.authorizedBackupController(tmp).getApp();
        // The licence object held before is kept so the test can check that it was replaced, not
        // merely changed.
        final Object given = service.getModel().getLicense();

        new CPCReceiver(service).receiveMessage(new CPCDeauthorizeComputerMessage());
        assertFalse(service.getModel().isAuthorized());
        assertFalse(service.getBackupController().isSetUp());
        assertNotSame(given, service.getModel().getLicense());
        // Stops the running service so the one below starts only from what was stored.
        CPService.stop();

        service = new CPService();
        service.start();
        assertFalse(service.getModel().isAuthorized());
        assertFalse(service.getBackupController().isSetUp());
    }

    /**
     * A deauthorize with a new guid (the "guid" command, the authority's duplicate-guid answer) leaves the service
     * unauthorized under the new identity: the social model knows me under it, and the next start keeps it.
     */
    @Test
    public void deauthorizeWithNewGuidTakesTheNewIdentity() throws Exception {
        ServiceTestFolder.use(tmp.getRoot());
        CPService service = new CPService();
        service.start();
        // guid+1 is simply a guid different from the current one.
        final long newGuid = service.getGuid() + 1;
        service.deauthorize(newGuid, false, null, "test");
        assertEquals(newGuid, service.getGuid());
        assertEquals(newGuid, service.getMyComputer().getGuid());
        // The social model's own computer moves to the new guid and stays marked as self.
        assertTrue(service.getMyComputer().isSelf());
        assertFalse(service.getModel().isAuthorized());
        CPService.stop();

        service = new CPService();
        service.start();
        // After the restart, the guid read back from storage is still the new one.
        assertEquals(newGuid, service.getGuid());
        assertEquals(newGuid, service.getMyComputer().getGuid());
        assertFalse(service.getModel().isAuthorized());
    }
}
