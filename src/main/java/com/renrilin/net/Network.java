package com.renrilin.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Facts about this machine's network.
 */
public class Network {

    private static final Logger log = Logger.getLogger(Network.class.getName());

    /**
     * The name of this computer: its host name, else the COMPUTERNAME or HOSTNAME environment value, else
     * "localhost".
     */
    public static String getComputerName() {
        try {
            String name = InetAddress.getLocalHost().getHostName();
            if (name != null && name.length() > 0) {
                return name;
            }
        } catch (IOException e) {
            log.fine("Unable to get the local host name, " + e);
        }
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.length() == 0) {
            name = System.getenv("HOSTNAME");
        }
        return name != null && name.length() > 0 ? name : "localhost";
    }

    /**
     * The output of "netstat -an", or the reason it could not be run.
     */
    public static String netstat() {
        try {
            Process p = new ProcessBuilder("netstat", "-an").redirectErrorStream(true).start();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            p.waitFor();
            return out.toString();
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to run netstat, " + e, e);
            return "netstat failed: " + e;
        }
    }
}
