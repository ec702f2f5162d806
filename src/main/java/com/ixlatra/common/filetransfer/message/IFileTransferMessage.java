/*
 * Marks the peer messages of a file transfer, each of which names the transfer it belongs to.
 */
package com.ixlatra.common.filetransfer.message;

import com.renrilin.peer.message.IPeerMessage;

/**
 * The messages of a file transfer; the serving side's FileTransferAgent takes the requests among them.
 */
public interface IFileTransferMessage extends IPeerMessage {

    long getTransferId();
}
