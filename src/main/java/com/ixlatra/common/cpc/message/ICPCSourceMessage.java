package com.ixlatra.common.cpc.message;

/**
 * A message that the authority sends to a computer (its answers and what it sends by itself); the service's peer
 * controller hands all of them to its CPC receiver.
 */
public interface ICPCSourceMessage extends ICPCMessage {
}
