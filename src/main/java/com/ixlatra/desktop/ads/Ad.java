package com.ixlatra.desktop.ads;

/**
 * The ads of the desktop. The records of this class's logger (INFO and up) go to the service's log, see
 * {@link com.ixlatra.desktop.Services}.
 */
public class Ad {
}
