/*
 * Writes a config that sets only a free UI port into a temporary data folder and starts a
 * CPService there. It then checks two things the start leaves: the .ui_info file in the client
 * library folder for the app's base name, and a universal directory in the common data folder.
 * @After stops the service and clears the property even when the test fails.
 */
package com.ixlatra.service;

import static org.junit.Assert.assertTrue;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.os.ClientCommonFolders;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The service's start builds the injector of UniversalModule, and the runtime starts its services: the UI connection
 * file is written (UIInfoService) and the universal storage is open in the app data folder.
 */
public class UniversalModuleStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CPService service;

    @After
    public void stop() {
        CPService.stop();
        System.clearProperty("c42.app.commonDataFolder");
    }

    @Test(timeout = 60000)
    public void theStartRunsUniversalModulesServices() throws Exception {
        System.setProperty("c42.app.commonDataFolder", tmp.getRoot().getPath());
        final File conf = new File(tmp.getRoot(), "conf");
        conf.mkdirs();
        final ServiceConfig config = new ServiceConfig(new File(conf, ServiceConfig.CONFIG_ID + ".xml"), CPService.getAppBaseName());
        // The socket only finds a free port and is closed before the service binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            config.serviceUI.servicePort.setValue(free.getLocalPort());
        }
        config.save(false);
        service = new CPService();
        service.start();
        // The .ui_info file is looked up in ClientCommonFolders' library folder for the base name,
        // not in the temporary folder.
        final File library = new File(new ClientCommonFolders().getLibrary(CPService.getAppBaseName()));
        assertTrue(new File(library, ".ui_info").isFile());
        assertTrue(new File(CpsFolders.getCommonData(), "universal").isDirectory());
    }
}
