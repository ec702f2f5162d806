/*
 * Offers the user profiles found in a restored migration for the user to pick one, with the
 * AMigrationMessage base holding an error when none could be found.
 */
package com.ixlatra.service.ui.message;

import java.util.List;

/**
 * The restored migration holds these user profiles: the user chooses the one to import (or the error tells why
 * none could be found).
 */
public class MigrationChooseUserProfileMessage extends AMigrationMessage {

    private static final long serialVersionUID = -1538870273604120885L;

    private List<String> userProfiles;

    public MigrationChooseUserProfileMessage() {
    }

    /**
     * Both are stored as given; the list is not copied and either may be null.
     */
    public MigrationChooseUserProfileMessage(Enum<?> error, List<String> userProfiles) {
        super(error);
        this.userProfiles = userProfiles;
    }

    public List<String> getUserProfiles() {
        return this.userProfiles;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ userProfiles=" + this.userProfiles + " ]";
    }
}
