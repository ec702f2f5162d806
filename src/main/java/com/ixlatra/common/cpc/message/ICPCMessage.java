package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.IMessage;

/**
 * A message the authority server (the CPC) takes part in.
 */
public interface ICPCMessage extends IMessage {
}
