package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.renrilin.jna.types.SizeTPointerByReference;
import com.renrilin.utils.CleanerSupport;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import java.lang.ref.Cleaner;

/**
 * This class represents a leveldb Write Batch.
 *
 * <p>Update operations performed on a WriteBatch are performed as a single update operation.
 *
 * <p>WriteBatch implements the AutoCloseable interface and should be closed or used in a try with resources block
 */
@PropertyContainer
public class WriteBatch implements AutoCloseable {

    @Property(name = "c42.archive.leveldb.writebatch.delete.max.size", defaultValue = "150", requiresRestart = true)
    @PropertyDescription("Maximum number of leveldb entries that may be deleted in a WriteBatch.")
    public static IntProperty MAX_DELETE_SIZE = IntProperty.create();

    private LevelDBJNA.leveldb_writebatch_t batch;

    /**
     * Counts put and delete calls, not distinct keys: two puts of the same key count as 2.
     */
    private int size;

    private final Cleaner.Cleanable cleanable;

    WriteBatch(LevelDBJNA.leveldb_writebatch_t batch) {
        this.batch = batch;
        this.size = 0;
        this.cleanable = CleanerSupport.registerCloseable(this);
    }

    /**
     * Updates the value associated with a key in the database via the batch. The update is not committed to the
     * database until the batch is written.
     *
     * @param key  The key to update in the database.
     * @param val  The value to update the key with.
     * @throws IllegalStateException If the write batch has been closed
     */
    public void put(byte[] key, byte[] val) {
        checkState();
        LevelDBJNA.leveldb_writebatch_put(this.batch, key, new SizeTPointerByReference.size_t(key.length), val, new SizeTPointerByReference.size_t(val.length));
        this.size++;
    }

    /**
     * Deletes a key from the database via the batch. The delete is not committed to the database until the batch is written.
     *
     * @param key  The key to delete from the database.
     * @throws IllegalStateException If the write batch has been closed
     */
    public void delete(byte[] key) {
        checkState();
        LevelDBJNA.leveldb_writebatch_delete(this.batch, key, new SizeTPointerByReference.size_t(key.length));
        this.size++;
    }

    /**
     * Resets the batch to its initial empty state.
     *
     * @throws IllegalStateException If the write batch has been closed
     */
    public void clear() {
        checkState();
        // Clearing resets the count, so isEmpty() is true again afterwards.
        LevelDBJNA.leveldb_writebatch_clear(this.batch);
        this.size = 0;
    }

    @Override
    public void close() {
        // A second close() is a no-op. Once closed, batch is null and every method except close()
        // throws IllegalStateException through checkState.
        if (batch == null) {
            return;
        }
        LevelDBJNA.leveldb_writebatch_destroy(this.batch);
        batch = null;
        size = 0;
        cleanable.clean();
    }

    /**
     * Returns the number of entries in the batch.
     *
     * @return int corresponding to the number of put and delete operations performed on the batch.
     * @throws IllegalStateException If the write batch has been closed
     */
    public int size() {
        checkState();
        return this.size;
    }

    /**
     * Indicates whether the batch is empty.
     *
     * @return true if batch is empty; false otherwise.
     * @throws IllegalStateException If the write batch has been closed
     */
    public boolean isEmpty() {
        checkState();
        // True only while no put or delete has been added since creation or the last clear().
        return this.size < 1;
    }

    /**
     * Ensures the batch has not been closed.
     *
     * @throws IllegalStateException If the write batch has been closed
     */
    private void checkState() throws IllegalStateException {
        if (batch == null) {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the pointer to the leveldb batch.
     *
     * @return leveldb_writebatch_t corresponding to the batch.
     */
    LevelDBJNA.leveldb_writebatch_t getBatch() {
        // Throws if the batch is closed, so DB.write rejects a closed batch before any native
        // call.
        checkState();
        return this.batch;
    }
}
