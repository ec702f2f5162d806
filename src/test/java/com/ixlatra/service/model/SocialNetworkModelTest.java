package com.ixlatra.service.model;

import com.ixlatra.service.ServiceTestFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.service.CPService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocialNetworkModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopService() {
        CPService.stop();
        System.clearProperty("c42.app.commonDataFolder");
    }

    /**
     * The started service's social model holds this computer under the identity's guid and the authority's computer;
     * both come back from the model file at the next start, with the same guid.
     */
    @Test
    public void theStartedServiceKnowsItselfAndTheAuthority() throws Exception {
        ServiceTestFolder.use(tmp.getRoot());
        CPService service = new CPService();
        service.start();
        final long guid = service.getGuid();
        Computer me = service.getMyComputer();
        assertEquals(guid, me.getGuid());
        assertTrue(me.isSelf());
        assertTrue(service.getCPC().isCpc());
        service.getModel().save();
        CPService.stop();

        service = new CPService();
        service.start();
        assertEquals(guid, service.getGuid());
        assertEquals(guid, service.getMyComputer().getGuid());
        assertEquals(service.getCPC().getGuid(), service.getComputer(service.getCPC().getGuid()).getGuid());
    }
}
