package com.renrilin.backup.manifest;

import com.renrilin.utils.Formatter;

/**
 * Generates a silo folder name, zero-padded up to 19 digits max long value.
 */
public class ManifestSiloFolderName
{
	private static final char PAD = '0';

    /**
     * Generate a folder name, zero-padded up to 19 digits to max long.
     * 
     * @param prefix            name prefix before padded group number
     * @param blockNumber       a block number
     * @return generated folder name
     */
    public static String getFolderName(String prefix, long blockNumber)
	{
		// Width 19 holds Long.MAX_VALUE (9223372036854775807), so names for nonnegative block
		// numbers all have the same length and sort by text in numeric order.
		return prefix + Formatter.padString(String.valueOf(blockNumber), 19, PAD, true);
	}

	/**
     * Generate a folder name, zero-padded up to 19 digits to max long.
	 * <p>
     * Using prefix "cpbf", for example for a block number of 4, "cpbf0000000000000000004"
	 * 
     * @param blockNumber       a block number
     * @return generated folder name based on max number of digits for a long
	 */
    public static String getFolderName(long blockNumber)
	{
        return getFolderName(IArchiveFileNames.MULTI_FOLDER_PREFIX, blockNumber);
	}
}
