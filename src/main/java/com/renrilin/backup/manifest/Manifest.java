/*
 * Holds types used on both ends of an archive, and cannot itself be instantiated.
 * MissingParentItem pairs a parent folder's secure file version with its VersionData. It is
 * Serializable so it can travel inside messages.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * Manifest types shared by the source and the destination of an archive: the parents that a sync found missing
 * from the destination's manifest and sends it (MissingParentMessage), each as the secure file version of the
 * parent folder and its version data.
 */
public final class Manifest {

    /**
     * Private, so the class serves only as a namespace for its nested types.
     */
    private Manifest() {
    }

    /**
     * A parent folder missing from an archive's file manifest.
     */
    public static class MissingParentItem implements Serializable {

        private static final long serialVersionUID = 1L;

        private final SecureFileVersion secureFileVersion;
        private final VersionData versionData;

        public MissingParentItem(SecureFileVersion secureFileVersion, VersionData versionData) {
            this.secureFileVersion = secureFileVersion;
            this.versionData = versionData;
        }

        public SecureFileVersion getSecureFileVersion() {
            return secureFileVersion;
        }

        public VersionData getVersionData() {
            return versionData;
        }

        @Override
        public String toString() {
            // Shows only the file version; the version data is left out of the text.
            return "MissingParentItem[" + secureFileVersion + "]";
        }
    }
}
