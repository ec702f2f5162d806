/*
 * Computes a file's checksum with FileUtilityService, then passes the raw bytes, ciphers and
 * backup id to HashStrategyHandler, which turns them into the MD5Value returned for the source
 * file.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.HashStrategyHandler;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtilityService;

import java.io.File;
import java.io.IOException;

public class HashStrategyAwareFileUtil {

    protected static FileUtilityService fileUtilityService = new FileUtilityService();

    
    public static MD5Value generateFileChecksum(File file, BackupCiphers ciphers, BackupId backupId) throws IOException, CryptoException {
        return HashStrategyHandler.getSourceFileChecksum(fileUtilityService.generateFileChecksum(file).array(), ciphers, backupId);
    }

}
