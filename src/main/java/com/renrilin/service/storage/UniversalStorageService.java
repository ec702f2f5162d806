/*
 * Opens a LevelDB database under the app data folder at start-up and closes it at shutdown. In
 * between, the property methods store UTF-8 text under UTF-8 keys and pass every value through
 * protectData. A read or write outside that window throws IllegalStateException. Storage and
 * crypto failures are rethrown the same way, so callers never handle a checked exception. The
 * typed getters parse the stored text after it has been unprotected.
 */
package com.renrilin.service.storage;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.IProtectData;
import com.renrilin.jna.leveldb.api.DB;
import com.renrilin.jna.leveldb.api.DBFactory;
import com.renrilin.jna.leveldb.api.Options;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.IUniversalService;
import com.renrilin.service.app.LocationService;
import com.google.common.util.concurrent.AbstractIdleService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.inject.Inject;

/**
 * The client's own properties that outlive a restart, whether or not it is authorized (the last migration backup,
 * the IPv4 preference...): a LevelDB store in the app data folder ({@code universal}), each value protected with
 * {@link IProtectData}.
 */
public class UniversalStorageService extends AbstractIdleService implements IUniversalService {

    private static final Logger log = LoggerFactory.getLogger(UniversalStorageService.class);

    static final String FOLDER_NAME = "universal";

    private final LocationService location;
    private final IProtectData protectData;
    /**
     * The field is volatile so that the handle set by startUp or cleared by shutDown is seen by
     * other threads at their next access. Null means the store is not open.
     */
    private volatile DB db;

    @Inject
    public UniversalStorageService(LocationService location, IProtectData protectData) {
        this.location = location;
        this.protectData = protectData;
    }

    @Override
    protected void startUp() throws Exception {
        // createIfMissing lets the first start create an empty store. sync makes LevelDB flush
        // each write before put returns.
        final Options options = Options.builder().createIfMissing(true).sync(true).build();
        db = new DBFactory(options).openDB(location.getAppData().resolve(FOLDER_NAME).toFile());
        log.info("Universal storage open");
    }

    @Override
    protected void shutDown() throws Exception {
        // The field is cleared before close, so new calls fail at once with the state message
        // instead of reaching a handle that is closing.
        final DB open = db;
        db = null;
        if (open != null) {
            open.close();
        }
    }

    public Optional<String> getPropertyString(String key) {
        final byte[] value = get(key);
        return value == null ? Optional.empty() : Optional.of(new String(value, StandardCharsets.UTF_8));
    }

    public Optional<Long> getPropertyLong(String key) {
        // Text that is not a number makes Long.valueOf throw NumberFormatException to the caller.
        return getPropertyString(key).map(Long::valueOf);
    }

    public Optional<Boolean> getPropertyBoolean(String key) {
        // Boolean.valueOf gives true only for "true" in any letter case. Any other stored text
        // reads as false and never raises an error.
        return getPropertyString(key).map(Boolean::valueOf);
    }

    public void setPropertyString(String key, String value) {
        // A null value deletes the key instead of storing anything.
        put(key, value);
    }

    public void setPropertyLong(String key, long value) {
        put(key, Long.toString(value));
    }

    private DB db() {
        // The field is read into a local once, so a concurrent shutDown cannot turn it null
        // between the check and the return.
        final DB open = db;
        if (open == null) {
            throw new IllegalStateException("Universal storage is not running, state=" + state());
        }
        return open;
    }

    private byte[] get(String key) {
        try {
            final byte[] value = db().get(key.getBytes(StandardCharsets.UTF_8));
            // A missing key stays null without touching protectData. A present value that fails to
            // unprotect, for example one written under a different key, throws.
            return value == null ? null : protectData.unprotect(value);
        } catch (IOException | CryptoException e) {
            throw new IllegalStateException("Unable to read " + key + " from universal storage, " + e, e);
        }
    }

    private void put(String key, String value) {
        try {
            final byte[] k = key.getBytes(StandardCharsets.UTF_8);
            if (value == null) {
                db().delete(k);
            } else {
                db().put(k, protectData.protect(value.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (IOException | CryptoException e) {
            throw new IllegalStateException("Unable to write " + key + " to universal storage, " + e, e);
        }
    }
}
