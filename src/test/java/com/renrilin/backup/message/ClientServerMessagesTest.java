package com.renrilin.backup.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatra.common.cpc.message.CPCUserComputerUsagesResponseMessage;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.message.manifest.DataKeyChangedMessage;
import com.renrilin.backup.message.manifest.OutOfSpaceMessage;
import com.renrilin.backup.message.manifest.ValidateManifestResultMessage;
import com.renrilin.backup.message.restore.StartRestoreMessage;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.MD5Digest;
import com.renrilin.messaging.Session;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

/**
 * The messages between a backup client and its destination cross the wire as their fields' bytes: each comes back
 * whole from a fresh instance.
 */
public class ClientServerMessagesTest {

    @Test
    public void fieldsSurviveTheWire() {
        final MD5Value tx = MD5Digest.generateChecksum("tx".getBytes());
        final ValidateManifestResultMessage result = new ValidateManifestResultMessage();
        result.fromBytes(new ValidateManifestResultMessage(true, false, true, false, 99L, 1234L, true, tx).toBytes());
        assertTrue(result.isTxValid() && result.isPropsValid() && result.isReplace());
        assertFalse(result.isBmfValid() || result.isPathsValid() || result.isCancelValidating());
        assertEquals(99L, result.getTargetLastBlockNum());
        assertEquals(1234L, result.getSyncTimestamp());
        assertEquals(tx, result.getTargetTxLogChecksum());
        final ValidateManifestResultMessage cancel = new ValidateManifestResultMessage();
        cancel.fromBytes(new ValidateManifestResultMessage(true).toBytes());
        assertTrue(cancel.isCancelValidating());

        final DataKeyChangedMessage key = new DataKeyChangedMessage();
        key.fromBytes(new DataKeyChangedMessage(tx).toBytes());
        assertEquals(tx, key.getDataKeyChecksum());

        final OutOfSpaceMessage space = new OutOfSpaceMessage();
        space.fromBytes(new OutOfSpaceMessage(
                new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.DATA_FILE_TOO_LARGE)).toBytes());
        assertEquals(OutOfSpaceStats.OutOfSpaceReason.DATA_FILE_TOO_LARGE, space.getOutOfSpaceStats().getReason());

        final StartRestoreMessage restore = new StartRestoreMessage();
        restore.fromBytes(new StartRestoreMessage(new SecureRestoreJob(5L, 3, 42L, 7L)).toBytes());
        assertEquals(42L, restore.getRemoteRestoreJob().getSourceId());
    }

    /** A peer's message whose bytes hold an object of another library (neither this program's nor Java's) is refused. */
    @Test(expected = DebugRuntimeException.class)
    public void aMessageHoldingAnotherLibrarysObjectIsRefused() {
        final CPCUserComputerUsagesResponseMessage received = new CPCUserComputerUsagesResponseMessage();
        received.setSession(new Session(1, null));
        received.fromBytes(new CPCUserComputerUsagesResponseMessage(ImmutableList.of()).toBytes());
    }
}
