package com.ixlatra.service.event;

/**
 * Posted on the service's event bus when the features its licence grants have changed.
 */
public class LicensedFeaturesUpdatedServiceEvent {
}
