/*
 * Pulls the language files from a remote peer into a local directory. The constructor fixes the
 * peer and destination, and execute() runs one transfer through the FileTransferService singleton
 * and logs its result.
 */
package com.ixlatra.common.languageupdate;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.filetransfer.FileTransferException;
import com.ixlatra.common.filetransfer.FileTransferResult;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.renrilin.peer.RemotePeer;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LanguageUpdateClient {

    private static final Logger log = Logger.getLogger(LanguageUpdateClient.class.getName());

    /**
     * Both fields are final, so they are set once in the constructor and only read afterwards.
     */
    final RemotePeer transferPeer;
    final String dstPath;
    
    public LanguageUpdateClient(RemotePeer transferPeer, String dstPath) {
        this.transferPeer = transferPeer;
        this.dstPath = dstPath;
    }

    /**
     * The client keeps no state between calls, so each call runs a separate transfer.
     */
    public void execute() throws FileTransferException {
        log.info("LANG:: Transferring languge files. dstPath=" + dstPath + ", transferPeer=" + transferPeer);
        // Pulls the "languages" module that LanguageUpdateServer registers into dstPath. Transfer
        // failures reach the caller as FileTransferException.
        final FileTransferResult result = FileTransferService.getInstance().transfer(transferPeer, CPConstant.LANGUAGES_FILE_TRANSFER_MODULE, "", dstPath, 60000L, Level.FINE);
        log.info("LANG:: Transfer done. " + result);
    }
}
