/*
 * Restore-order comparator that returns 1 for every pair, ranking each new version after the
 * existing one.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.manifest.SecureFileVersion;

import java.util.Comparator;

public class DefaultFileRestoreStrategyComparator implements Comparator<SecureFileVersion> {

    @Override
    public int compare(SecureFileVersion newFileVersion, SecureFileVersion oldFileVersion) {
        return 1;
    }
}
