package com.ixlatra.service.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        assertFalse(ServiceModel.load(file).isLoginDeferred());
    }
}
