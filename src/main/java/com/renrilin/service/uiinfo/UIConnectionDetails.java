/*
 * Immutable value object holding the port, token, address and certificate flag read from or
 * written to the .ui_info file; equality and hashing cover all four fields, while the string form
 * masks the token.
 */
package com.renrilin.service.uiinfo;

import java.util.Objects;

/**
 * Represents the details needed by the Console App to connect to a running service from the .ui_info file
 */
public class UIConnectionDetails {

    private final String token;
    private final Integer port;
    private final String address;
    private final boolean validateCertificate;

    /**
     * Arguments come in file order (port, token, address, flag), not field order, and port can be
     * null when the file could not be parsed.
     */
    public UIConnectionDetails(Integer port, String token, String address, boolean validateCertificate) {
        this.token = token;
        this.port = port;
        this.address = address;
        this.validateCertificate = validateCertificate;
    }

    public String getToken() {
        return token;
    }

    public Integer getPort() {
        return port;
    }

    public String getAddress() {
        return address;
    }

    public boolean getValidateCertificate() {
        return validateCertificate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UIConnectionDetails that = (UIConnectionDetails) o;
        return validateCertificate == that.validateCertificate
                && Objects.equals(token, that.token)
                && Objects.equals(port, that.port)
                && Objects.equals(address, that.address);
    }

    @Override
    public int hashCode() {
        return Objects.hash(token, port, address, validateCertificate);
    }

    @Override
    public String toString() {
        // Prints **** in place of the token, so logging these details does not expose it; two
        // objects with different tokens can therefore print the same text yet be unequal.
        return "UIInfoDetails{"
                + "port='" + port + '\''
                + ", token=****"
                + ", address='" + address + '\''
                + ", validateCertificate=" + validateCertificate
                + '}';
    }

}
