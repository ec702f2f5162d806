package com.ixlatra.common.cpc.message;

import java.io.Serializable;

/**
 * The authority's answer to a version message. Only its patch file list entry is written so far.
 */
public class CPCVersionResponseMessage2 {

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
            return "PatchFile[version=" + version + ", url=" + url + ", size=" + size + "]";
        }
    }
}
