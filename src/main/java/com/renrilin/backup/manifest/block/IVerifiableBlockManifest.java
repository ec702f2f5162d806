package com.renrilin.backup.manifest.block;

import com.renrilin.backup.manifest.IBlockManifest;

/**
 * A block manifest that BlockManifestVerify can check record by record (its path, record count, the record at a
 * record number, and removing a bad one).
 */
public interface IVerifiableBlockManifest extends IBlockManifest {
}
