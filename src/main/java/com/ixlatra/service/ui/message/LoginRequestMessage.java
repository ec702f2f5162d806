/*
 * Carries the desktop's credentials to the service for a login or, when register is true, a new
 * account registration with names and a registration key. serverAddress picks the authority; none
 * means the configured one. fromObject copies all seven fields from another instance, and
 * setRegistrationKey is the only setter, so the key is the only field that can change after
 * construction.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * The desktop's login, or registration of a new account, with the authority at the given address (none: the
 * configured one).
 */
public class LoginRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 6030282719403234569L;

    private String firstName;
    private String lastName;
    private String username;
    /**
     * The password is held in plain text in the message and returned as is by getPassword.
     */
    private String password;
    private boolean register;
    private String registrationKey;
    private String serverAddress;

    /**
     * The no-argument form leaves every string null and register false.
     */
    public LoginRequestMessage() {
    }

    public LoginRequestMessage(String firstName, String lastName, String username, String password, boolean register,
            String registrationKey, String serverAddress) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.username = username;
        this.password = password;
        this.register = register;
        this.registrationKey = registrationKey;
        this.serverAddress = serverAddress;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRegister() {
        return register;
    }

    public String getRegistrationKey() {
        return registrationKey;
    }

    /**
     * A registration without a key takes the configured authority's.
     */
    public void setRegistrationKey(String registrationKey) {
        this.registrationKey = registrationKey;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    @Override
    public void fromObject(Object o) {
        final LoginRequestMessage msg = (LoginRequestMessage) o;
        this.firstName = msg.firstName;
        this.lastName = msg.lastName;
        this.username = msg.username;
        this.password = msg.password;
        this.register = msg.register;
        this.registrationKey = msg.registrationKey;
        this.serverAddress = msg.serverAddress;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Only username, register and serverAddress go into the text; the names, password and
        // registrationKey are left out, so a change to this line decides what reaches the logs.
        return super.toString() + "[ username=" + username + ", register=" + register + ", serverAddress=" + serverAddress + " ]";
    }
}
