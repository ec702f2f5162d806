/*
 * Answer to the version handshake, holding a version, a Properties map, a list of PatchFile
 * entries and a patchRequired flag. The constructor sets the version, the list and the flag.
 * Properties has no setter, so the sender fills it through the live object from getProperties.
 * Each PatchFile is a record of a downloadable patch with final fields, and it is Serializable so
 * the list can travel inside the message.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.peer.message.PeerMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The authority's answer to a CPCVersionMessage2: its version (and minimum version among its properties), the
 * patches this computer can download, and whether it must be patched before it logs in.
 */
public class CPCVersionResponseMessage2 extends PeerMessage implements ICPCSourceMessage {

    private static final long serialVersionUID = -5370447730188465105L;

    private long version;

    private Properties properties = new Properties();

    /**
     * Empty for a no-arg instance; the constructor keeps the given list by reference, null
     * included.
     */
    private List<PatchFile> patchFiles = new ArrayList<PatchFile>();

    private boolean patchRequired;

    public CPCVersionResponseMessage2() {
    }

    /**
     * Properties keeps its empty default here.
     */
    public CPCVersionResponseMessage2(long version, List<PatchFile> patchFiles, boolean patchRequired) {
        this.version = version;
        this.patchFiles = patchFiles;
        this.patchRequired = patchRequired;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public long getVersion() {
        return this.version;
    }

    public Properties getProperties() {
        return this.properties;
    }

    public List<PatchFile> getPatchFiles() {
        return this.patchFiles;
    }

    public boolean isPatchRequired() {
        return this.patchRequired;
    }

    /**
     * A patch a client can download to upgrade to the given version.
     */
    public static class PatchFile implements Serializable {

        private static final long serialVersionUID = 6104329872541160931L;

        private final long version;

        private final String url;

        private final byte[] md5Bytes;

        private final long size;

        private final boolean useMessaging;

        public PatchFile(long version, String url, byte[] md5Bytes, long size) {
            // Delegates with useMessaging false, so patches built this way report isUseMessaging
            // false.
            this(version, url, md5Bytes, size, false);
        }

        /**
         * @param useMessaging the patch comes from the authority's "installs" file transfer module, not over HTTP
         */
        public PatchFile(long version, String url, byte[] md5Bytes, long size, boolean useMessaging) {
            this.version = version;
            this.url = url;
            this.md5Bytes = md5Bytes;
            this.size = size;
            this.useMessaging = useMessaging;
        }

        public boolean isUseMessaging() {
            return useMessaging;
        }

        public long getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }

        public byte[] getMd5Bytes() {
            return md5Bytes;
        }

        public long getSize() {
            return size;
        }

        @Override
        public String toString() {
            // Leaves out the MD5 bytes and the useMessaging flag.
            return "PatchFile[version=" + version + ", url=" + url + ", size=" + size + "]";
        }
    }
}
