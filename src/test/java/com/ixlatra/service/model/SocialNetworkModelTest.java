/*
 * Tests the social network model in two ways: through a full CPService start and restart in a
 * temporary folder, and directly through SocialNetworkModel.update. The first test checks that the
 * service's own computer and the authority's computer survive a saved model and a restart. The
 * second sends one partial update twice after a reset update and checks how the entries merge.
 * @After stops the static service and clears the common data folder property so that the next test
 * starts clean.
 */
package com.ixlatra.service.model;

import com.ixlatra.service.ServiceTestFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.service.CPService;
import com.renrilin.messaging.Location;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SocialNetworkModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopService() {
        // CPService.stop is static, so it stops whatever service the test started, even if an
        // assertion failed partway through.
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
        // The model is saved explicitly before stopping, so the second start reads the guid and
        // computers from the file written here.
        service.getModel().save();
        CPService.stop();

        service = new CPService();
        service.start();
        assertEquals(guid, service.getGuid());
        assertEquals(guid, service.getMyComputer().getGuid());
        // The authority's computer is looked up by its guid in the restarted service, which shows
        // that it came back from the model file.
        assertEquals(service.getCPC().getGuid(), service.getComputer(service.getCPC().getGuid()).getGuid());
    }

    /**
     * The authority's social network sent twice (not a reset): this computer keeps its address and port, and the
     * friend's computer that backs up to it is one usage, as is the usage the message names.
     */
    @Test
    public void aRepeatedUpdateKeepsMyAddressAndOneUsageEach() {
        final SocialNetworkModel social = new SocialNetworkModel(null);
        final Computer me = new Computer(5L, new Location("10.0.0.5", 4242));
        me.setSelf(true);
        me.setUserId(1);
        social.update(Collections.<User>emptyList(), Arrays.asList(me), Collections.<TargetComputerUsage>emptyList(), true);
        for (int i = 0; i < 2; i++) {
            // The repeated updates send guid 5 with no location, so an address kept afterwards can
            // only have come from the first update.
            final Computer self = new Computer(5L);
            self.setSelf(true);
            self.setUserId(1);
            final Computer friend = new Computer(7L);
            friend.setUserId(2);
            friend.setSource(true);
            social.update(Collections.<User>emptyList(), Arrays.asList(self, friend),
                    Arrays.asList(new TargetComputerUsage(5L, 9L)), false);
        }
        assertEquals("10.0.0.5", social.getMyComputer().getAddress());
        assertEquals(4242, social.getMyComputer().getPort());
        // There are two usages: the friend 7, a source backing up to this computer, and the usage
        // of 5 and 9 named in the message. After two rounds each one is counted once, not twice.
        assertEquals(2, social.getTargetComputerUsages().size());
    }
}
