package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.renrilin.jna.types.SizeTPointerByReference;
import com.renrilin.utils.CleanerSupport;
import com.renrilin.utils.properties.IntProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;

import edu.umd.cs.findbugs.annotations.CleanupObligation;
import edu.umd.cs.findbugs.annotations.DischargesObligation;

import java.lang.ref.Cleaner;

/**
 * Collects puts and deletes in a native batch that DB.write() applies to LevelDB as one atomic
 * write. DB.write() does not close the batch; the caller must.
 */
@PropertyContainer
@CleanupObligation
public class WriteBatch implements AutoCloseable {

    @Property(
        name="c42.archive.leveldb.writebatch.delete.max.size",
        defaultValue = "150",
        requiresRestart = true
    )
    @PropertyDescription(
        "Maximum number of leveldb entries that may be deleted in a WriteBatch."
    )
    public static IntProperty MAX_DELETE_SIZE = IntProperty.create();

    private LevelDBJNA.leveldb_writebatch_t batch;
    /**
     * Counts put and delete calls since creation or the last clear(), not distinct keys. For
     * example, two puts on the same key give 2.
     */
    private int size;
    private final Cleaner.Cleanable cleanable;

    WriteBatch(LevelDBJNA.leveldb_writebatch_t batch) {
        this.batch = batch;
        this.size = 0;

        cleanable = CleanerSupport.registerCloseable(this);
    }

    /**
     * Schedule {@code val} to be written to the database associated with  {@code key}
     * @param key
     * @param val
     * @throws IllegalStateException
     *          n.b. if this batch has been closed
     */
    public void put(byte[] key, byte[] val) {
        checkState();
        LevelDBJNA.leveldb_writebatch_put(
            batch,
            key,
            new SizeTPointerByReference.size_t(key.length),
            val,
            new SizeTPointerByReference.size_t(val.length)
        );

        size++;
    }

    /**
     * Schedule the value associated with {@code key} for deletion.
     * @param key
     * @throws IllegalStateException
     *          n.b. if this batch has been closed
     */
    public void delete(byte[] key) {
        checkState();
        LevelDBJNA.leveldb_writebatch_delete(batch, key, new SizeTPointerByReference.size_t(key.length));

        size++;
    }

    /**
     * Clear this write batch of all pending keys and values.
     * @throws IllegalStateException
     *          n.b. if this batch has been closed
     */
    public void clear() {
        checkState();
        LevelDBJNA.leveldb_writebatch_clear(batch);
        size = 0;
    }

    /**
     * Release the handle leveldb maintains for this write batch. This batch should not be used again.
     */
    @Override
    @DischargesObligation
    public void close() {
        // A repeated close returns early. After close, every method except close() throws
        // IllegalStateException.
        if (batch == null) return;

        LevelDBJNA.leveldb_writebatch_destroy(batch);
        batch = null;
        size = 0;

        // we freed all the memory held by this native batch, so we can
        // invoke cleanup manually and disassociate the cleaning task
        // from this instance
        cleanable.clean();
    }

    /**
     * Return the number of operations stored in this batch
     * @return number of operations stored in this batch
     * @throws IllegalStateException
     *          n.b. if this batch has been closed
     */
    public int size(){
        checkState();
        return size;
    }

    /**
     * @return{@code true} if this batch has no pending operations; {@code false} otherwise.
     * @throws IllegalStateException if this batch has been closed
     */
    public boolean isEmpty() {
        checkState();
        return this.size <1;
    }

    private void checkState() throws IllegalStateException {
        if (batch == null) throw new IllegalStateException();
    }

    LevelDBJNA.leveldb_writebatch_t getBatch() {
        // A closed batch makes DB.write() throw IllegalStateException instead of passing a null
        // handle to the native call.
        checkState();
        return batch;
    }


}
