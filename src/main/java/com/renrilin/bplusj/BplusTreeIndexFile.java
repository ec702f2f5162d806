/*
 * Wraps a BplusTreeLong tree kept in the single file at indexPath, mapping fixed-length ByteArray
 * keys to long positions. open() or init() must run before any key operation, because index stays
 * null until init loads the file or creates a new tree in it. Each tree call catches its
 * exceptions and passes them to handleException: missing keys are ignored, bad key values are only
 * logged, buffer or tree errors delete and re-create the file and then throw BplusTreeCleared, and
 * anything else becomes DataFileIOException. Writes commit at once unless the caller passes
 * commit=false. The iterators and the key and value collections walk keys in tree order through
 * firstKey and nextKey.
 */
package com.renrilin.bplusj;

import NET.sourceforge.BplusJ.BplusJ.BplusTreeBadKeyValue;
import NET.sourceforge.BplusJ.BplusJ.BplusTreeException;
import NET.sourceforge.BplusJ.BplusJ.BplusTreeKeyMissing;
import NET.sourceforge.BplusJ.BplusJ.BplusTreeLong;
import NET.sourceforge.BplusJ.BplusJ.BufferFileException;

import com.renrilin.exception.DebugException;
import com.renrilin.io.DataFileIOException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * File backed B+ tree index mapping fixed length keys to long positions, with support for transactions.
 */
public final class BplusTreeIndexFile {

    private static final Logger log = Logger.getLogger(BplusTreeIndexFile.class.getName());

    /**
     * Node size given to initializeInStream; it is used only when init creates a new tree.
     */
    private static final int NODE_SIZE = 32;

    /**
     * Passed to setFootPrintLimit after every successful init.
     */
    private static final int NUM_NODES_IN_FIFO_CACHE = 1000;

    protected BplusTreeLong index;

    protected String indexPath;

    protected int keyLength;

    /**
     * When true, open() runs recover(true) once after init and then clears the flag.
     */
    private boolean recover;

    /**
     * True while handleException runs, so that a failure raised during its own reset is not
     * handled again recursively.
     */
    private boolean handlingException;

    public BplusTreeIndexFile(final String path, final int keyLength) {
        this.indexPath = path;
        this.keyLength = keyLength;
    }

    public String getPath() {
        return indexPath;
    }

    /**
     * Failures from both init and recovery go through handleException, so a damaged file can be
     * wiped and reported as BplusTreeCleared instead of as a plain error.
     */
    public void open() throws IOException {
        try {
            init();
            if (recover) {
                recover(true);
                recover = false;
            }
        } catch (Exception e) {
            handleException("Exception opening", e);
        }
    }

    /**
     * Does nothing if the tree is already open, so repeated calls keep the same index object.
     */
    protected void init() throws Exception {
        if (!isOpen()) {

            if (log.isLoggable(Level.FINEST)) {
                log.finest("BplusTreeIndexFile: init() " + this);
            }

            final File file = new File(indexPath);

            final RandomAccessFile raf = new RandomAccessFile(file, "rw");

            // The existing file is loaded only if it holds more than the header prefix. A missing
            // file, or one emptied to length 0 by delete(), gets a fresh tree with keyLength and
            // NODE_SIZE.
            if (file.exists() && (file.length() > BplusTreeLong.HEADERPREFIX.length)) {
                this.index = BplusTreeLong.setupFromExistingStream(raf);
            } else {
                this.index = BplusTreeLong.initializeInStream(raf, keyLength, NODE_SIZE);
            }

            // Setup for the FIFO cache
            index.setFootPrintLimit(NUM_NODES_IN_FIFO_CACHE);
        } else {
            if (log.isLoggable(Level.FINEST)) {
                log.finest("BplusTreeIndexFile already open. " + this);
            }
        }
    }

    public boolean isOpen() {
        // index is null until the first init, so this reports false before open().
        return (index != null) ? index.isOpen() : false;
    }

    public void close() {
        if (index != null && index.isOpen()) {

            if (log.isLoggable(Level.FINEST)) {
                log.finest("BplusTreeIndexFile: close() " + this);
            }

            // Commit and shutdown sit in separate try blocks so that a failed commit still leads
            // to shutdown. Errors are only logged, and close() never throws.
            try {
                index.commit();
            } catch (final Throwable e) {
                final DebugException d = new DebugException("Exception calling Commit() while closing " + this + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
            try {
                index.shutdown();
            } catch (final Throwable e) {
                final DebugException d = new DebugException("Exception calling Shutdown() while closing " + this + ", " + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }
    }

    /**
     * Reads the size on disk. File.length gives 0 when the file does not exist.
     */
    public long length() {
        File file = new File(indexPath);
        return file.length();
    }

    public void clear() throws IOException {
        try {
            reset();
        } catch (Exception e) {
            handleException("Exception clearing", e);
        }
    }

    /**
     * delete() closes the tree and removes or empties the file. Because that file is then missing
     * or 0 bytes, init() builds a new empty tree.
     */
    private void reset() throws Exception {
        this.delete();
        init();
    }

    /**
     * Closes and deletes the index file. If deleting fails, the file is overwritten with empty content.
     */
    public boolean delete() {
        boolean ok = false;

        File idx = new File(indexPath);

        close();

        try {
            // A file that is already absent counts as deleted.
            ok = idx.exists() ? idx.delete() : true;

        } catch (final Throwable e) {
            log.log(Level.WARNING, "Exception deleting files! " + this + ", " + e, e);
            ok = false;
        }

        // As a fallback the file is truncated to zero bytes, which the next init treats as a new,
        // empty index.
        if (!ok) {
            log.warning("Failed to delete files.  Writing empty content.");
            if (idx.exists()) {
                writeEmpty(indexPath);
            }
        }

        return ok;
    }

    private void writeEmpty(String path) {
        try {
            FileUtility.writeBytes(path, new byte[0]);
        } catch (Throwable e) {
            log.log(Level.WARNING, "Exception writing empty content - path=" + path + ", " + e, e);
        }

    }

    /**
     * Remove a key and commit the result
     * 
     * @param key A ByteArray
     * @throws IOException
     */
    public void removeKey(ByteArray key) throws IOException {
        removeKey(key, true);
    }

    /**
     * Remove a key from the index
     * 
     * @param key A ByteArray
     * @param commit Decides if we should commit the change immediately or wait
     * @throws IOException
     */
    public void removeKey(final ByteArray key, boolean commit) throws IOException {
        try {
            index.removeKey(key);
            if (commit) {
                index.commit();
            }
        } catch (final Exception e) {
            handleException("Exception removing key", e);
        }
    }

    public ByteArray firstKey() throws IOException {
        ByteArray first = null;
        try {
            first = index.firstKey();
        } catch (final Exception e) {
            handleException("Exception getting first", e);
        }
        return first;
    }

    /**
     * Callers such as the iterators and getKeys treat a null result as the end of the keys.
     */
    public ByteArray nextKey(final ByteArray afterThisKey) throws IOException {
        ByteArray next = null;
        try {
            next = index.nextKey(afterThisKey);
        } catch (final Exception e) {
            handleException("Exception getting next", e);
        }
        return next;
    }

    public boolean containsKey(final ByteArray key) throws IOException {
        boolean found = false;
        try {
            found = index.containsKey(key);
        } catch (final Exception e) {
            handleException("Exception in containsKey", e);
        }
        return found;
    }

    public void recover(final boolean correctErrors) throws IOException {
        try {
            this.index.recover(correctErrors);
        } catch (final Exception e) {
            handleException("Exception recovering", e);
        }
    }

    public IOIterator<ByteArray> keyIterator() {
        return new KeyIterator();
    }

    public IOIterator<Long> valueIterator() {
        return new ValueIterator(new KeyIterator());
    }

    /**
     * Cursor over keys in tree order. It holds only the current key, and each step asks the tree
     * for the key after it.
     */
    public class KeyIterator implements IOIterator<ByteArray> {

        private ByteArray key;

        /**
         * This call does the advancing: the first call fetches firstKey and later calls fetch
         * nextKey. Call it exactly once before each next(), because a second call skips a key.
         */
        public boolean hasNext() throws IOException {
            if (key == null) {
                key = firstKey();
            } else {
                key = nextKey(key);
            }
            return key != null;
        }

        /**
         * Returns the key found by the last hasNext without moving. It throws before the first
         * hasNext or once hasNext has returned false.
         */
        public ByteArray next() throws IOException {
            if (key != null) {
                return key;
            }
            throw new NoSuchElementException("next(): No key " + this);
        }

        /**
         * Removes the current key and commits at once, through the one-argument removeKey.
         */
        public void remove() throws IOException {
            if (key != null) {
                removeKey(key);
            } else {
                throw new IllegalStateException("remove(): No key " + this);
            }
        }

    };

    public class ValueIterator implements IOIterator<Long> {

        private final KeyIterator keyIterator;

        public ValueIterator(KeyIterator keyIterator) {
            this.keyIterator = keyIterator;
        }

        public boolean hasNext() throws IOException {
            return keyIterator.hasNext();
        }

        /**
         * Looks up the position of the key reached by the shared KeyIterator. It gives -1 if that
         * key no longer exists.
         */
        public Long next() throws IOException {
            final ByteArray key = keyIterator.next();
            return getPosition(key);
        }

        public void remove() throws IOException {
            keyIterator.remove();
        }

    };

    /**
     * Closes this index and deletes its file, then copies the other file byte for byte. Nothing
     * happens if the other file does not exist. This object is left closed, so open() must be
     * called before further use.
     */
    public void copyFromAnother(final BplusTreeIndexFile another) throws IOException {

        File otherIndex = new File(another.getPath());
        if (otherIndex.exists()) {
            delete();
            File index = new File(getPath());
            FileUtility.copyFile(otherIndex, index);
        }
    }

    public long getPosition(final ByteArray key) throws IOException {
        // -1 is the "not found" result: BplusTreeKeyMissing is caught below and the value is left
        // unchanged.
        long pos = -1;
        try {
            pos = index.get(key);
        } catch (final BplusTreeKeyMissing e) {
            // ignore this exception, -1 position means no value found
        } catch (final Exception e) {
            handleException("Exception getting", e);
        }
        return pos;
    }

    public void set(final ByteArray key, final long position) throws IOException {
        set(key, position, true);
    }

    public void set(final ByteArray key, final long position, boolean commit) throws IOException {
        try {

            index.set(key, position);
            if (commit) {
                index.commit();
            }
        } catch (final Exception e) {
            handleException("Exception setting", e);
        }
    }

    /**
     * Skipped when the tree was never opened or is already closed, so calling commit() after
     * close() does no harm.
     */
    public void commit() throws IOException {
        try {
            if (isOpen()) {
                index.commit();
            }
        } catch (final Exception e) {
            handleException("Exception committing", e);
        }
    }

    public void abort() throws IOException {
        try {
            index.abort();
        } catch (final Exception e) {
            handleException("Exception aborting", e);
        }
    }

    /**
     * Handles an exception from the underlying tree, resetting the file on tree or buffer errors.
     */
    protected void handleException(String msg, Exception e) throws IOException {
        // Guard against recursion: resetting calls delete/init, which may fail and end up here again.
        if (!handlingException) {
            try {
                // The flag is set inside the try, so the finally block clears it on every return
                // or throw.
                handlingException = true;

                msg = msg + " " + this + ", " + e;

                boolean reset = false;

                // Returning without throwing lets the caller return its default, such as null,
                // false or -1.
                if (e instanceof BplusTreeKeyMissing) { // ignorable exception
                    return;
                }

                if (e instanceof BplusTreeBadKeyValue) {
                    // Only logged; the file is not reset.
                    log.log(Level.WARNING, msg, e);
                    return;
                }

                // Both buffer-file and general tree errors are treated as file corruption.
                if (e instanceof BufferFileException) {
                    reset = true;
                } else if (e instanceof BplusTreeException) {
                    reset = true;
                }

                if (reset) {

                    try {
                        // Deletes and re-creates the file, so every stored key is lost. A failure
                        // here is only logged, so that the cleared exception below is still
                        // thrown.
                        this.reset();
                    } catch (Exception e2) {
                        log.log(Level.WARNING, "Exception resetting BPlus file! " + this + ", " + e2, e2);
                    }
                    throw new BplusTreeCleared("" + getPath(), e);
                } else {
                    throw new DataFileIOException(msg, e);
                }
            } finally {
                handlingException = false;
            }
        } else {
            // A nested call returns without throwing, so the failing operation returns its default
            // value and the outer handler continues.
            log.warning("Already handling exception in BPlusTree!");
        }
    }

    /**
     * Loads every key into memory with one full scan.
     */
    public Collection<ByteArray> getKeys() throws IOException {

        List<ByteArray> keys = new ArrayList<ByteArray>();
        for (ByteArray key = firstKey(); key != null; key = nextKey(key)) {
            keys.add(key);
        }
        return keys;
    }

    public Collection<Object> getValues() throws IOException {
        List<Object> values = new ArrayList<Object>();
        // Each key costs a separate getPosition lookup, and each position is boxed as a Long.
        for (ByteArray key = firstKey(); key != null; key = nextKey(key)) {
            Object value = getPosition(key);
            values.add(value);
        }
        return values;
    }

    /**
     * Counts by walking every key, so the cost grows with the size of the index.
     */
    public int getNumberOfKeys() throws IOException {
        int numKeys = 0;
        for (ByteArray key = firstKey(); key != null; key = nextKey(key)) {
            numKeys++;
        }
        return numKeys;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        // This string appears in the log and exception messages, identifying the instance by path
        // and key length.
        buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("path = ").append(indexPath);
        buffer.append(", keyLength = ").append(keyLength);
        buffer.append("]");
        return buffer.toString();
    }

}
