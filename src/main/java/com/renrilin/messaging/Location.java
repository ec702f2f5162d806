package com.renrilin.messaging;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * An address and port, written "address:port". The port is 0 when the text names none. A timeout, in milliseconds,
 * is kept with the location for its users.
 */
public class Location implements ILocation, Serializable {

    private static final long serialVersionUID = 1L;

    private String address;

    private int port;

    private int timeout;

    public Location() {
    }

    public Location(String fullAddress) {
        setFullAddress(fullAddress);
    }

    public Location(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public Location(InetSocketAddress socketAddress) {
        this(socketAddress.getAddress() != null ? socketAddress.getAddress().getHostAddress() : socketAddress.getHostString(),
                socketAddress.getPort());
    }

    public String getAddress() {
        return address;
    }

    /**
     * The address; a full address ("host:port", as the social network's callers give the authority's) sets the port
     * too. An IPv6 address (more than one ':') is taken as it is.
     */
    public void setAddress(String address) {
        if (address != null && address.indexOf(':') > 0 && address.indexOf(':') == address.lastIndexOf(':')) {
            setFullAddress(address);
        } else {
            this.address = address;
        }
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getFullAddress() {
        return address + ":" + port;
    }

    private void setFullAddress(String fullAddress) {
        if (fullAddress == null) {
            return;
        }
        int pos = fullAddress.lastIndexOf(':');
        if (pos < 0) {
            address = fullAddress.trim();
        } else {
            address = fullAddress.substring(0, pos).trim();
            port = Integer.parseInt(fullAddress.substring(pos + 1).trim());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Location)) {
            return false;
        }
        Location other = (Location) obj;
        return port == other.port && (address == null ? other.address == null : address.equals(other.address));
    }

    @Override
    public int hashCode() {
        return 31 * (address == null ? 0 : address.hashCode()) + port;
    }

    @Override
    public String toString() {
        return getFullAddress();
    }
}
