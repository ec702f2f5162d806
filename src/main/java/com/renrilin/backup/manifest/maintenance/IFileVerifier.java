/*
 * Declares a verifier that checks file histories as a whole, or the blocks of one history,
 * optionally for reduction.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.FileHistory;

public interface IFileVerifier {
    VerifyFileHistoryResult verifyFileHistory() throws Exception;

    VerifyBlocksResult verifyBlocks(FileHistory fileHistory, boolean forReduction) throws Exception;
}
