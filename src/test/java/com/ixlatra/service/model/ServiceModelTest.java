package com.ixlatra.service.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.alert.FriendInviteRequestAlert;
import com.ixlatra.common.alert.HelpWelcomeAlert;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceModelTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A saved model loads back with its values; a model file that cannot be read gives a new model.
     */
    @Test
    public void savedModelLoadsBack() throws Exception {
        File file = new File(folder.getRoot(), "conf/service.model");
        ServiceModel model = ServiceModel.load(file);
        assertFalse(model.isLoginDeferred());
        model.setLoginDeferred(true);
        model.getAppState().setReauthorizeInterval(60000L);
        model.save();

        ServiceModel loaded = ServiceModel.load(file);
        assertTrue(loaded.isLoginDeferred());
        assertEquals(60000L, loaded.getAppState().getReauthorizeInterval());
        assertFalse(new File(file.getPath() + ".tmp").exists());

        // a save waits while a restore job is added or removed (the queue's lock is held)
        Thread saving = new Thread(loaded::save);
        synchronized (loaded.getRestoreQueue()) {
            saving.start();
            saving.join(500);
            assertTrue(saving.isAlive());
        }
        saving.join();

        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        assertFalse(ServiceModel.load(file).isLoginDeferred());
    }

    /**
     * An alert is new until the user has looked (the desktop's status query or an alert removal); the same alert
     * twice is one; a new alert that is gone leaves nothing for the desktop to show.
     */
    @Test
    public void newAlertsUntilTheUserLooks() {
        AlertModel alerts = ServiceModel.load(new File(folder.getRoot(), "service.model")).getAlerts();
        assertTrue(alerts.add(new FriendInviteRequestAlert(7, "a@b")));
        assertFalse(alerts.add(new FriendInviteRequestAlert(7, "a@b")));
        assertTrue(alerts.isNewAlert() && alerts.isNewDesktopAlert());
        alerts.clearNewAlert();
        assertFalse(alerts.isNewAlert());

        alerts.addReplace(new HelpWelcomeAlert());
        assertTrue(alerts.removeType(FriendInviteRequestAlert.class));
        assertFalse(alerts.removeType(FriendInviteRequestAlert.class));
        assertEquals(1, alerts.list().size());
        alerts.clear();
        assertTrue(alerts.isNewAlert());
        assertFalse(alerts.isNewDesktopAlert());
    }

    /**
     * Backup key 1 comes back from backup key 2 with the user's data password only, and the keys outlive a restart
     * in their own file.
     */
    @Test
    public void dataPasswordOpensTheBackupKey() throws Exception {
        File file = new File(folder.getRoot(), "service.model");
        ServiceModel model = ServiceModel.load(file);
        SecurityKey key1 = SecurityKey.generateKey();
        byte[] dataKey = key1.getKey(SecurityKey.KEY1_PASSWORD);
        ServiceKeys keys = model.getKeys();
        assertTrue(keys.setBackupKey2(key1.buildEncryptedKey("secret data"), true));
        assertFalse(keys.isBackupKeys());
        model.saveKeys();

        keys = ServiceModel.load(file).getKeys();
        assertTrue(keys.isPrivateDataPassword());
        assertFalse(keys.decryptBackupKey("wrong"));
        assertFalse(keys.isBackupKeys());
        assertTrue(keys.decryptBackupKey("secret data"));
        assertTrue(keys.isBackupKeys());
        assertArrayEquals(dataKey, keys.getBackupKey1().getKey(SecurityKey.KEY1_PASSWORD));
    }
}
