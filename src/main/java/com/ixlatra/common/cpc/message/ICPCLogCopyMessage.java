package com.ixlatra.common.cpc.message;

/**
 * The messages that copy a client's log to the authority (the chunks and the end of the copy).
 */
public interface ICPCLogCopyMessage extends ICPCMessage {
}
