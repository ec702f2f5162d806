/*
 * Holds the destination's verdict on a manifest check as plain fields, each set once by one of two
 * constructors. The one-flag constructor leaves every check false, both numbers zero and the
 * checksum null. A reader must therefore test isCancelValidating first and not take those false
 * flags as mismatches.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.crypto.MD5Value;

/**
 * The destination's answer to ValidateManifestMessage: which parts of the client's manifest match its own (the
 * transaction log, the block manifest, the properties, the paths), its last block number and transaction log
 * checksum, the time of the check, and whether the client must replace its manifest. A result made with
 * cancelValidating only ends the client's validation.
 */
public final class ValidateManifestResultMessage extends ABackupMessage implements IBackupServerMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = -1873466932021585710L;

    /**
     * Each of these four flags is true only when the full constructor was given true for it.
     */
    private boolean txValid;
    private boolean bmfValid;
    private boolean propsValid;
    private boolean pathsValid;
    /**
     * Both numbers stay zero in a result built with the one-flag constructor.
     */
    private long targetLastBlockNum;
    private long syncTimestamp;
    private boolean replace;
    private boolean cancelValidating;
    private MD5Value targetTxLogChecksum;

    /** Required for deserialization. */
    public ValidateManifestResultMessage() {
    }

    /**
     * Passing false gives a result with every check false and no cancel flag, which looks the same
     * as a full result that found nothing matching.
     */
    public ValidateManifestResultMessage(boolean cancelValidating) {
        this.cancelValidating = cancelValidating;
    }

    /**
     * Leaves cancelValidating false, so a full result is never a cancel.
     */
    public ValidateManifestResultMessage(boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid,
            long targetLastBlockNum, long syncTimestamp, boolean replace, MD5Value targetTxLogChecksum) {
        this.txValid = txValid;
        this.bmfValid = bmfValid;
        this.propsValid = propsValid;
        this.pathsValid = pathsValid;
        this.targetLastBlockNum = targetLastBlockNum;
        this.syncTimestamp = syncTimestamp;
        this.replace = replace;
        // Null is accepted here, and a cancel result always has a null checksum.
        this.targetTxLogChecksum = targetTxLogChecksum;
    }

    public boolean isTxValid() {
        return txValid;
    }

    public boolean isBmfValid() {
        return bmfValid;
    }

    public boolean isPropsValid() {
        return propsValid;
    }

    public boolean isPathsValid() {
        return pathsValid;
    }

    public long getTargetLastBlockNum() {
        return targetLastBlockNum;
    }

    public long getSyncTimestamp() {
        return syncTimestamp;
    }

    public boolean isReplace() {
        return replace;
    }

    public boolean isCancelValidating() {
        return cancelValidating;
    }

    public MD5Value getTargetTxLogChecksum() {
        return targetTxLogChecksum;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Leaves out syncTimestamp and targetTxLogChecksum, so two results that print the same can
        // still differ in those values.
        return super.toString() + "txValid=" + txValid + ", bmfValid=" + bmfValid + ", propsValid=" + propsValid
                + ", pathsValid=" + pathsValid + ", targetLastBlockNum=" + targetLastBlockNum + ", replace=" + replace
                + ", cancelValidating=" + cancelValidating;
    }
}
