/*
 * Parses IPv4 text into four bytes and answers loopback checks on it. isLoopbackAddress reuses
 * getAddress and turns its exception into false, so any text that does not parse counts as not
 * loopback.
 */
package com.renrilin.net;

import java.net.UnknownHostException;

/**
 * IPv4 addresses written as dotted quads, e.g. "192.168.1.10".
 */
public class Inet4Address {

    /**
     * The four bytes of a dotted quad address.
     * 
     * @throws UnknownHostException
     *             when the text is not a dotted quad of values 0 to 255
     */
    public static byte[] getAddress(String address) throws UnknownHostException {
        // A null address becomes zero parts and fails the count check. The limit of -1 keeps
        // trailing empty parts, so "1.2.3." gives four parts and then fails on the empty one,
        // rather than passing as three.
        String[] parts = address == null ? new String[0] : address.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new UnknownHostException("Not an IPv4 address: " + address);
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int value;
            try {
                value = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new UnknownHostException("Not an IPv4 address: " + address);
            }
            if (value < 0 || value > 255) {
                throw new UnknownHostException("Not an IPv4 address: " + address);
            }
            // Values above 127 wrap in the cast: 192 is stored as -64, and masking with 0xff gives
            // 192 back.
            bytes[i] = (byte) value;
        }
        return bytes;
    }

    /**
     * True for a dotted quad in 127.0.0.0/8; false for anything else, including text that is no address.
     */
    public static boolean isLoopbackAddress(String address) {
        try {
            return getAddress(address)[0] == 127;
        } catch (UnknownHostException e) {
            return false;
        }
    }
}
