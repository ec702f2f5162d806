/*
 * Keeps an append-style binary log of fixed 53-byte transaction records on top of RecordFile. Each
 * record carries a type byte that selects which Transaction subclass decodes it. Committing a
 * transaction chains checksums: each new checksum is an MD5 over the previous transaction's
 * checksum plus the new transaction's type, timestamp and file id, and the newest non-removed
 * transaction is cached in lastTransaction. Lookups scan records backwards by checksum or type,
 * reads skip removed records, and rollback hands later transactions to a handler before
 * truncating. Any record with an unrecognised type byte causes the whole log to be cleared.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRefresh;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.RecordFile;
import com.renrilin.utils.ByteArray;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A binary transaction log.
 */
public class TransactionLog extends RecordFile implements ITransactionLog {

    private static final Logger log = Logger.getLogger(TransactionLog.class.getName());

    private static final int TX_TYPE_SIZE = 1;
    private static final int TX_MD5_SIZE = 16;
    private static final int TIMESTAMP_SIZE = 8;
    private static final int FILE_ID_SIZE = 16;
    /**
     * Bytes left for type-specific data at the end of each record; subclasses serialize their
     * extra fields into this region.
     */
    public static final int CUSTOM_SIZE = 12;

    /*
     * TX record layout:
     *  TYPE(1)
     *  TX_MD5(16)
     *  TX(8 + 16 + 12 (custom based on tx type))
     */
    public static final int TX_RECORD_SIZE = 
        TX_TYPE_SIZE + 
        TX_MD5_SIZE + 
        TIMESTAMP_SIZE +
        FILE_ID_SIZE +
        CUSTOM_SIZE;

    // column positions within a record
    private static final int TX_TYPE_COL = 0;
    /**
     * Column offsets inside a record: checksum at 1, timestamp at 17, file id at 25 and custom
     * data at 41, for a 53-byte record.
     */
    private static final int TX_MD5_COL = TX_TYPE_COL + TX_TYPE_SIZE;
    private static final int TIMESTAMP_COL = TX_MD5_COL + TX_MD5_SIZE;
    private static final int FILE_ID_COL = TIMESTAMP_COL + TIMESTAMP_SIZE;
    static final int CUSTOM_COL = FILE_ID_COL + FILE_ID_SIZE;

    private static final String CSV_EXT = ".csv";

    /**
     * Cache of the newest non-removed transaction; null means it must be reloaded by scanning the
     * file in getLastTransaction.
     */
    private ITransaction lastTransaction;

    public TransactionLog(String path) {
        super(path, TX_RECORD_SIZE);
    }

    @Override
    protected void init() throws IOException {
        super.init();
        // The cache is dropped after the underlying file is initialised so the next lookup rereads
        // it from disk.
        resetLastTx();
    }

    @Override
    protected void cleanup() {
        super.cleanup();
    }

    @Override
    public synchronized void clear() throws IOException {
        super.clear();
    }

    @Override
    public synchronized void truncate(long size) throws IOException {
        super.truncate(size);
        // Truncation may remove the cached transaction, so the cache is invalidated and rebuilt on
        // next use.
        resetLastTx();
    }

    public synchronized void resetLastTx() {
        lastTransaction = null;
    }

    /**
     * Lazily finds the newest record not flagged as removed by scanning backwards from the last
     * record; returns null for an empty log or one where every record is removed.
     */
    public synchronized ITransaction getLastTransaction() throws IOException {
        // Set the transaction if it isn't already set
        if (lastTransaction == null) {
            try {
                // Retrieve from last to first highest record index to the first record begining
                // with zero
                for (long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum--) {
                    long position = getRecordPosition(recordNum);
                    ITransaction tx = getTransactionAtPosition(position);
                    // If the tx is removed, continue, otherwise it is the tx
                    // we are looking for
                    if (!tx.isRemoved()) {
                        lastTransaction = tx;
                        break;
                    }
                }
            } catch (UnknownTransactionException e) {
                DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
                // An undecodable record makes the log unusable, so it is wiped and the method
                // returns null.
                clear();
            }
        }
        return lastTransaction;
    }

    /**
     * Checksum and persist a transaction to this transaction log.
     *
     * @param txn
     * @throws IOException
     */
    public synchronized void commitTransaction(ITransaction txn) throws IOException {
        // The new checksum depends on the previous one, so the chain breaks if transactions are
        // written without going through this method.
        ITransaction lastTxn = getLastTransaction();
        MD5Value txChecksum = generateTxChecksum(txn, lastTxn != null ? lastTxn.getTxChecksum() : null);
        txn.setTxChecksum(txChecksum);
        addTransaction(txn);
    }

    /**
     * Generate a transaction checksum from a transaction and a last checksum.
     *
     * @param txn
     * @param lastTxChecksum
     * @return
     */
    public static MD5Value generateTxChecksum(final ITransaction txn, final MD5Value lastTxChecksum) {
        // The first transaction has no predecessor, so its hash covers only its own type,
        // timestamp and file id; every later one also folds in the previous checksum.
        MD5Digest md5 = new MD5Digest();
        if (lastTxChecksum != null) {
            md5.update(lastTxChecksum.array());
        }
        md5.update(new byte[] { txn.getTxType() });
        md5.update(ByteBuffer.allocate(4).putInt((int) txn.getTimestamp()).array());
        md5.update(txn.getFileId().array());
        return md5.digest();
    }

    /**
     * Updating the cache here lets the next commit chain from this transaction without rescanning
     * the file.
     */
    private synchronized void addTransaction(ITransaction txn) throws IOException {
        long position = getEmptyPosition();
        writeTransaction(txn, position);
        lastTransaction = txn;
    }

    /**
     * Rejects any buffer whose remaining size differs from the 53-byte record size, since a short
     * or long write would shift every later record's position.
     */
    private synchronized void writeTransaction(ITransaction txn, long position) throws IOException {
        // Let the transaction create the byte buffer and seriailize to it
        ByteBuffer byteBuffer = txn.toByteBuffer();

        // Check to make sure the byteBuffer contains the required size
        if (byteBuffer.remaining() != recordSize) { throw new DebugRuntimeException("Invalid record size! tx=" + txn
            + ", byteBuffer=" + byteBuffer + ", " + this); }

        super.write(byteBuffer, position);
    }

    /**
     * Returns the byte position of the newest record whose checksum column matches, or -1 when
     * none does; removed records are not skipped here.
     */
    private long getRecordPositionForTxChecksum(MD5Value txChecksumToFind) throws IOException {
        byte[] checksumToFind = txChecksumToFind.array();
        ByteBuffer buf = ByteBuffer.allocate(TX_MD5_SIZE);
        long result = -1;
        for (long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum--) {
            buf.clear();
            // Only the 16 checksum bytes at offset 1 of each record are read, avoiding decoding
            // whole transactions during the search.
            final long position = getRecordPosition(recordNum);
            // read the tx checksum column of the record
            get(buf, position + TX_MD5_COL);
            if (ByteArray.equals(buf.array(), checksumToFind)) {
                result = position;
                break;
            }
        }
        return result;
    }

    /** Get the list of transactions in the transaction log **/
    public synchronized ArrayList<Transaction> getTransactions() throws IOException {
        // Returns non-removed transactions oldest first; on an unknown type the log is cleared and
        // an empty list is returned.
        ArrayList<Transaction> txs = new ArrayList<Transaction>();
        try {
            long numRecords = getNumRecords();
            for (long recordNum = 0; recordNum < numRecords; recordNum++) {
                long position = getRecordPosition(recordNum);
                Transaction tx = getTransactionAtPosition(position);
                if (!tx.isRemoved()) {
                    txs.add(tx);
                }
            }

        } catch (UnknownTransactionException e) {
            DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            clear();
            txs.clear();
        }
        return txs;
    }

    /**
     * Reads one whole record and decodes it by its type byte.
     */
    private Transaction getTransactionAtPosition(long position) throws UnknownTransactionException, IOException {
        return newInstance(getRecordAtPosition(position));
    }

    /**
     * Returns the decoded transaction for a checksum, or null when it is absent or its record
     * cannot be decoded (after clearing the log).
     */
    public synchronized ITransaction getMatchingTransaction(MD5Value txChecksumToFind) throws IOException {
        // Lookup the position for the record with the tx checksum.
        long pos = getRecordPositionForTxChecksum(txChecksumToFind);
        // If found, position will be greater than -1.
        if (pos > -1) {
            try {
                return getTransactionAtPosition(pos);
            } catch (UnknownTransactionException e) {
                DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
                log.log(Level.WARNING, d.getMessage(), d);
                clear();
            }
        }
        return null;
    }

    /**
     * Returns a list of transactions that occur after the specified transaction.
     *
     * @param lastTxChecksum
     * @return
     * @throws IOException
     */
    public synchronized List<Transaction> getTransactionsAfterTxChecksum(final MD5Value lastTxChecksum)
        throws IOException {
        ArrayList<Transaction> txs = new ArrayList<Transaction>();
        try {
            long position = getRecordPositionForTxChecksum(lastTxChecksum);
            if (position > -1) {
                // Starts one record past the match and steps by record size until the data size is
                // reached; the matching record itself is excluded.
                long dataSize = super.getDataSize();
                // advance to next block position
                while ((position += getRecordSize()) < dataSize) {
                    Transaction tx = getTransactionAtPosition(position);
                    if (!tx.isRemoved()) {
                        txs.add(tx);
                    }
                }
            }
        } catch (UnknownTransactionException e) {
            DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            clear();
            txs.clear();
        }
        return txs;
    }

    /**
     * Hands the transactions after the matching one to the handler, oldest first, in batches of batchSize (done is
     * true with the last batch), then cuts the log back to the matching transaction.
     *
     * @throws IllegalBatchSizeException when batchSize is below 1
     */
    public synchronized void rollbackTransactionsAfterTxChecksum(final MD5Value txChecksum,
        final IRollbackHandler handler, final int batchSize) throws Exception {
        // A batch size below 1 would never advance the batching loop, so it is rejected before
        // anything is touched.
        if (batchSize < 1) {
            throw new IllegalBatchSizeException("Rollback batch size must be at least 1. batchSize=" + batchSize + ", " + this);
        }
        long position = getRecordPositionForTxChecksum(txChecksum);
        // An unknown checksum leaves the log untouched and the handler uncalled.
        if (position < 0) {
            return;
        }
        List<ITransaction> after = new ArrayList<ITransaction>(getTransactionsAfterTxChecksum(txChecksum));
        handler.init(after.size());
        // Batches are consecutive slices: with 5 transactions and batchSize 2 the handler gets
        // [0,2), [2,4) and [4,5), and done is true only on the last; with none, only init(0) is
        // called.
        for (int from = 0; from < after.size(); from += batchSize) {
            int to = Math.min(after.size(), from + batchSize);
            handler.rollback(after.subList(from, to), to == after.size());
        }
        // Cuts the log just after the matching record so it becomes the newest; the truncate
        // override also clears the cached last transaction.
        truncate(position + getRecordSize());
    }

    /** Undoes the transactions of a rollback, batch by batch. */
    public interface IRollbackHandler {
        /**
         * Receives the total number of transactions to be rolled back before any batch is
         * delivered.
         */
        void init(long numToRollback);

        void rollback(List<ITransaction> transactions, boolean done) throws Exception;
    }

    public static final class IllegalBatchSizeException extends Exception {

        private static final long serialVersionUID = 1L;

        public IllegalBatchSizeException(final String s) {
            super(s);
        }
    }

    /**
     * Returns the newest version-reduction point only when no completed marker follows it,
     * otherwise null.
     */
    public synchronized VersionReductionPoint getUnfinishedGlobalRemove() throws IOException {
        return (VersionReductionPoint)getLastGlobalRemove(false);
    }

    public synchronized VersionReductionCompleted getLastGlobalRemoveCompleted() throws IOException {
        return (VersionReductionCompleted)getLastGlobalRemove(true);
    }

    /**
     * Walks backwards and decides on the first non-removed type 2 or 3 record: for a log ending
     * ...2, 3 an unfinished query returns null and a completed query returns the 3; for ...3, 2 an
     * unfinished query returns the 2 and a completed query throws.
     */
    private synchronized ITransaction getLastGlobalRemove(boolean completed) throws IOException {
        try {
            // Iterate backwards through the records.
            for (long recordNum = getNumRecords() - 1; recordNum >= 0; recordNum--) {
                final long position = getRecordPosition(recordNum);
                // Reads only the type byte at the start of the record, so other records are
                // skipped without being decoded.
                final byte type = super.get(position);
                // 3 = version reduction completed, 2 = version reduction point
                if (type == 3
                    || type == 2) {
                    ITransaction result = getTransactionAtPosition(position); 
                    if (!result.isRemoved()) {
                        if (type == 3) {
                            if (completed) {
                                return result;
                            } else {
                                return null;
                            }
                            
                        } else if (type == 2) {
                            if (!completed) {
                                return result;
                            } else {
                                throw new IOException("Unexpected GlobalRemoveStarted found!" + this);        
                            }
                        }
                    }
                }
            }
        } catch (UnknownTransactionException e) {
            DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
            log.log(Level.WARNING, d.getMessage(), d);
            clear();
        }
        return null;
    }

    /**
     * Returns the chain head used by callers to compare logs; an empty log yields the MD5 digest
     * of no input.
     */
    public synchronized MD5Value getChecksum() throws IOException {
        ITransaction lastTx = getLastTransaction();
        return lastTx != null ? lastTx.getTxChecksum() : new MD5Digest().digest();
    }

    // Debug methods
    /**
     * Dumps the transaction log to a CSV file named after the log path with the timestamp appended.
     *
     * @param timestamp
     */
    public synchronized void dumpTL(long timestamp) {
        // Builds an extension such as ".1000.csv" for timestamp 1000, appended to the log's path.
        dumpTL("." + timestamp + CSV_EXT);
    }

    /**
     * Dumps the transaction log to a file named by the log path with the given extension appended.
     *
     * @param ext
     */
    public synchronized void dumpTL(String ext) {
        try {
            FileOutputStream out = new FileOutputStream(getPath() + ext);
            dumpTL(null, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a CSV header and then every record in file order, including ones flagged as removed;
     * either log or out may be null to skip that output.
     */
    public synchronized void dumpTL(Logger log, OutputStream out) throws IOException {
        try {
            // Add csv header
            dumpHeader(log, out);

            // Retrieve each record processing
            for (long i = 0; i < getNumRecords(); i++) {
                dumpRecord(log, out, i);
            }
        } catch (UnknownTransactionException e) {
            DebugException d = new DebugException("Unknown TX. Clearing." + e, e);
            TransactionLog.log.log(Level.WARNING, d.getMessage(), d);
            clear();
        }
    }

    private void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, "txType,txMd5,timestamp,fileId,sourceLastMod,sourceLen,sourceMD5,fileType");
    }

    private void dumpRecord(Logger log, OutputStream out, long recordNum) throws UnknownTransactionException,
        IOException {
        Transaction tx = getTransactionAtPosition(getRecordPosition(recordNum));
        dump(log, out, tx.toTLRecordString());
    }

    /**
     * Each line goes to the logger and/or the stream, newline-terminated on the stream.
     */
    private void dump(Logger log, OutputStream out, String line) throws IOException {
        if (log != null) {
            log.info(line);
        }
        if (out != null) {
            out.write((line + "\n").getBytes());
        }
    }

    /**
     * Dispatches on the first byte of the record; the mapping from type numbers to classes must
     * stay stable because stored records rely on it.
     */
    private Transaction newInstance(ByteBuffer buf) throws UnknownTransactionException {
        final byte txType = buf.get();
        // Rewinds so the chosen constructor reads the full record, including the type byte just
        // peeked.
        buf.rewind();
        switch (txType) {
        case 0:
            return new VersionAdded(buf);
        case 1:
            return new FileTruncated(buf);
        case 2:
            return new VersionReductionPoint(buf);
        case 3:
            return new VersionReductionCompleted(buf);
        case 4:
            return new ManifestValidated(buf);
        case 5:
            return new BlockRemoved(buf);
        case 6:
            return new MissingParent(buf);
        case 7:
            return new VersionRemoved(buf);
        case 8:
            return new CorruptionDetected(buf);
        case 9:
            return new VersionReductionStarted(buf);
        case 10:
            return new FileRemoved(buf);
        case 11:
            return new FileRefresh(buf);
        // Callers treat this as a corrupt log and clear it.
        default:
            throw new UnknownTransactionException("Unknown txType=" + txType);
        }
    }

    public static final class UnknownTransactionException extends Exception {

        private static final long serialVersionUID = 1646636239187654220L;

        public UnknownTransactionException(final String s) {
            super(s);
        }
    }

}
