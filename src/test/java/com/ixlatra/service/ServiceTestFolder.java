/*
 * Points the data folder property at a folder and loads or creates its service config. It then
 * writes fresh loopback ports and the cache path and saves the config, all before a service
 * starts.
 */
package com.ixlatra.service;

import com.ixlatra.common.config.ServiceConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * A service's data folder for a test: the service started next uses it, with its UI and peer ports on free loopback
 * ports and its backup cache in it (conf/service.xml), so that services of tests running at the same time on this
 * machine do not meet.
 */
public final class ServiceTestFolder {

    private ServiceTestFolder() {
    }

    /**
     * Must run before the CPService is created, since the service reads this property and this
     * config file at its start. Any load failure is taken as a new folder, and the defaults are
     * kept.
     */
    public static File use(File folder) throws IOException {
        System.setProperty("c42.app.commonDataFolder", folder.getPath());
        final File conf = new File(folder, "conf");
        conf.mkdirs();
        final ServiceConfig config = new ServiceConfig(new File(conf, ServiceConfig.CONFIG_ID + ".xml"), CPService.getAppBaseName());
        try {
            config.load(CPService.getAppBaseName());
        } catch (Exception e) {
            // a new folder: the defaults
        }
        config.serviceUI.servicePort.setValue(freePort());
        config.location.setValue("127.0.0.1:" + freePort());
        config.serviceBackup.backup.cachePath.setValue(new File(folder, "cache").getPath());
        config.save(false);
        return folder;
    }

    /**
     * Binding port 0 on loopback lets the system pick a free port, and the socket is closed on
     * return. Another process may take the port before the service binds it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
