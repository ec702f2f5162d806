package com.renrilin.service.storage;

/**
 * Gives an identifier of this computer that stays the same across restarts and reinstalls (the key of the
 * client's local storage is derived from it).
 */
public interface IEndpointIdentifierProvider {

    /**
     * @return the identifier, or null when this computer gives none
     */
    String getEndpointIdentifier();
}
