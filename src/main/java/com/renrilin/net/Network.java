/*
 * Gathers facts about the local machine in three ways: the JDK's InetAddress for the host name and
 * address, the Linux routing table file for the default gateway, and netstat and ifconfig or
 * ipconfig run as child processes. Every method catches its own failures and logs them. Instead of
 * throwing, each answers with a fallback name, null, or a text that names the failure, so callers
 * never have to handle an exception. The methods share no state apart from the logger.
 */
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
            // getLocalHost() throws UnknownHostException, an IOException, when the name does not
            // resolve. An empty name also falls through to the environment values.
            String name = InetAddress.getLocalHost().getHostName();
            if (name != null && name.length() > 0) {
                return name;
            }
        } catch (IOException e) {
            log.fine("Unable to get the local host name, " + e);
        }
        // The two environment values are tried in this order, and the first non-empty one wins.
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
            // Merging stderr into stdout lets one loop drain both streams, so the child cannot
            // stall on a full error pipe, and any error text ends up in the returned output.
            Process p = new ProcessBuilder("netstat", "-an").redirectErrorStream(true).start();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The output is read to the end before waitFor(), because a child blocked writing to a
            // full pipe would never exit, and waitFor() would then hang.
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            p.waitFor();
            // The text is returned whatever the exit status, decoded with the platform's default
            // charset.
            return out.toString();
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to run netstat, " + e, e);
            return "netstat failed: " + e;
        }
    }

    /**
     * The address of this computer (its host's), or null when it cannot be found.
     */
    public static String getComputerHostAddress() {
        try {
            // This is whatever address the local host name resolves to, which is a loopback
            // address when the name maps to one.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            log.fine("Unable to get the local host address, " + e);
            return null;
        }
    }

    /**
     * The default gateway's address, from the kernel's routing table (/proc/net/route, Linux); null where there is
     * none or the table cannot be read.
     */
    public static String getRouterIP() {
        try {
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/net/route"))) {
                // Each line is split on runs of whitespace. The header line has "Destination" in
                // fields[1], so it never matches.
                String[] fields = line.trim().split("\\s+");
                // Iface Destination Gateway ...: the default route has destination 0; the gateway is little-endian hex
                if (fields.length > 2 && "00000000".equals(fields[1]) && !"00000000".equals(fields[2])) {
                    // The gateway's bytes are stored as a little-endian number: "0101A8C0" parses
                    // to 0x0101A8C0, whose low byte 0xC0 = 192 comes out first, giving
                    // 192.168.1.1. Only the first default route in the file is returned.
                    long gateway = Long.parseLong(fields[2], 16);
                    return (gateway & 0xff) + "." + ((gateway >> 8) & 0xff) + "." + ((gateway >> 16) & 0xff) + "." + ((gateway >> 24) & 0xff);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A system without /proc has no file, which is an IOException. A field that is not hex
            // makes parseLong throw NumberFormatException. Both end in null.
            log.fine("Unable to read the routing table, " + e);
        }
        return null;
    }

    /**
     * The network interfaces as "ifconfig -a" ("ipconfig /all" on Windows) shows them, or the reason it could not be
     * run.
     */
    public static String ifconfig() {
        // A missing os.name property counts as not Windows, through the empty default.
        boolean windows = System.getProperty("os.name", "").startsWith("Windows");
        try {
            Process p = (windows ? new ProcessBuilder("ipconfig", "/all") : new ProcessBuilder("ifconfig", "-a"))
                    .redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = p.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            p.waitFor();
            return out.toString();
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to run ifconfig, " + e, e);
            return "ifconfig failed: " + e;
        }
    }
}
