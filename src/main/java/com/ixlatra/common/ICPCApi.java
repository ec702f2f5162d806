package com.ixlatra.common;

/**
 * Marks the types the authority server (the CPC) also handles, such as a computer.
 */
public interface ICPCApi {
}
