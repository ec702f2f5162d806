/*
 * Starts a service in a temporary data folder, sets the model's last awake time 5 minutes back
 * with 2 sleep minutes already counted, and runs one SystemSleepCheck on it directly. The expected
 * 7 is 2 kept plus the 5-minute gap. It is checked both in memory and in the model file reloaded
 * from disk, so the check must also save.
 */
package com.ixlatra.service.backup;

import com.ixlatra.service.ServiceTestFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.model.ServiceModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemSleepCheckTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void stopService() {
        CPService.stop();
        System.clearProperty("c42.app.commonDataFolder");
    }

    /**
     * The service's sleep check (as SystemWatcher runs it) counts a 5-minute gap since the last awake time kept in the
     * model as 5 minutes of sleep on top of the minutes kept, and saves them in the model file.
     */
    @Test
    public void countsTheMinutesTheMachineSlept() throws Exception {
        ServiceTestFolder.use(tmp.getRoot());
        final CPService service = new CPService();
        service.start();
        // Backdating by 5 × 60000 ms makes the gap exactly 5 minutes at the moment of the check,
        // and 2 is the count already kept.
        service.getModel().getAppState().markAwakeTime(System.currentTimeMillis() - 5 * 60000L, 2);

        // performCheck reports true after counting the gap.
        assertTrue(new SystemSleepCheck(service).performCheck());

        assertEquals(7, service.getModel().getAppState().getSleepMinutes());
        assertEquals(7, ServiceModel.load(CpsFolders.getModelFile()).getAppState().getSleepMinutes());
    }
}
