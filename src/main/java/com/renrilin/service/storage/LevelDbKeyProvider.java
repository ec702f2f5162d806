/*
 * Chooses the storage key. Normally it is the endpoint id from the injected provider, passed
 * through the key generator with a fixed salt. When there is no id, it is the app base name passed
 * through a fresh generator with the same salt.
 */
package com.renrilin.service.storage;

import com.ixlatra.service.CPService;
import com.renrilin.archive.key.v2.KeyGeneratorV2;
import com.renrilin.crypto.CryptoException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

/**
 * The key of the client's local (LevelDB) storage: derived from this computer's endpoint identifier, or, where the
 * computer gives none, the legacy key (the same on every computer).
 */
public class LevelDbKeyProvider {

    private static final Logger log = LoggerFactory.getLogger(LevelDbKeyProvider.class);

    private static final String SALT = "leveldb";

    private final KeyGeneratorV2 keyGenerator;
    private final IEndpointIdentifierProvider endpointIdProvider;

    public LevelDbKeyProvider(KeyGeneratorV2 keyGenerator, IEndpointIdentifierProvider endpointIdProvider) {
        this.keyGenerator = keyGenerator;
        this.endpointIdProvider = endpointIdProvider;
    }

    public byte[] getKey() {
        final String endpointId = endpointIdProvider.getEndpointIdentifier();
        // A null id and an empty id are handled alike: both log a warning and fall back.
        if (endpointId == null || endpointId.isEmpty()) {
            log.warn("No endpoint identifier, using the legacy storage key");
            return createLegacyKey();
        }
        return derive(keyGenerator, endpointId);
    }

    /**
     * Being static, this can be called without any provider. It depends only on
     * CPService.getAppBaseName.
     */
    public static byte[] createLegacyKey() {
        return derive(new KeyGeneratorV2(), CPService.getAppBaseName());
    }

    private static byte[] derive(KeyGeneratorV2 keyGenerator, String secret) {
        try {
            return keyGenerator.generateKey(secret, SALT);
        } catch (CryptoException e) {
            // A derivation failure is rethrown unchecked, so getKey and createLegacyKey declare no
            // checked exception and callers see an IllegalStateException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
