/*
 * Response message with no fields of its own; only its fixed remote id, the serialVersionUID,
 * tells it apart.
 */
package com.ixlatra.common.cpc.message;

public class CPCDeauthorizeResponseMessage extends CPCResponseMessage {
    private static final long serialVersionUID = 634111938376695036L;

    public long getRemoteId() {
        return serialVersionUID;
    }
}
