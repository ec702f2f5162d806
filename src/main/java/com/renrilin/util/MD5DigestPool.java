/*
 * Hands out reusable MD5 digests from a lazily built singleton pool and computes checksums with
 * them. Each checksum method checks out a wrapper, feeds it the bytes and reads the result.
 * Closing the wrapper at the end of try-with-resources resets it and returns it to the pool.
 */
package com.renrilin.util;

import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.nio.ByteBuffer;

import org.apache.commons.lang3.concurrent.LazyInitializer;

/**
 * A pool of reusable MD5Digest objects.
 */
@PropertyContainer
public class MD5DigestPool {
    @Property(name = "c42.md5.digest.pool.size", defaultValue = "1024", requiresRestart = true)
    @PropertyDescription("Largest number of MD5Digest objects that we expect to need concurrently;  this can grow but there will be log warnings")
    public static IntProperty MAX_DIGEST = IntProperty.create();

    /**
     * The size property is read only once, when the singleton is built. The wrapper constructor
     * takes the pool so each wrapper can return itself.
     */
    private final ResettableObjectPool<DigestWrapper> pool = new ResettableObjectPool<>("MD5DigestPool", MAX_DIGEST.getValueAsPrimitive(), DigestWrapper::new);

    /**
     * Builds the pool on the first get call, not at class load.
     */
    private static final LazyInitializer<MD5DigestPool> Instance = new LazyInitializer<MD5DigestPool>(){
        @Override
        protected MD5DigestPool initialize() {
            return new MD5DigestPool();
        }
    };

    public static DigestWrapper getDigest() {
        try {
            // Checked exceptions from lazy initialization or checkout are rethrown unchecked, so
            // callers need no throws clause.
            return Instance.get().pool.checkoutObject();
        } catch(Exception ex) {
            throw new RuntimeException("Cannot get pooled MD5Digest", ex);
        }
    }

    public static MD5Value generateChecksum(ByteBuffer bytes) {
        try (DigestWrapper digest = getDigest()) {
            digest.update(bytes);
            // The result is read inside the try, because close then resets the digest.
            return digest.digest();
        }
    }

    public static MD5Value generateChecksum(byte[] bytes) {
        try (DigestWrapper digest = getDigest()) {
            digest.update(bytes);
            return digest.digest();
        }
    }

    /** Don't use this unless you need the raw byte[] */
    public static byte[] generateChecksumByteArray(byte[] bytes) {
        try (DigestWrapper digest = getDigest()) {
            digest.update(bytes);
            return digest.getBytes();
        }
    }

    public static class DigestWrapper extends MD5Digest implements IResettableObject {
        private final ResettableObjectPool<DigestWrapper> pool;

        public DigestWrapper(ResettableObjectPool<DigestWrapper> pool) {
            this.pool = pool;
        }

        @Override
        public void close() {
            // Resetting before release means the next borrower starts with empty digest state; a
            // closed wrapper must not be used again.
            super.reset();
            pool.releaseObject(this);
        }
    }
}
