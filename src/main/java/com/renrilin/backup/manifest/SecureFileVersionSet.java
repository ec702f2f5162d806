/*
 * Holds the versions that answer a query, either decoded as a list or still encoded as the array
 * of byte arrays a message carried. Every synchronized method first calls rebuild, which decodes
 * the array into the list once and then drops the array. toBytes goes the other way, so the whole
 * set can be sent without the caller handling each version.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The secure file versions that answer a browse or search query, in the order added. A message carries the set as
 * an array of byte arrays (toBytes); the constructor taking that array decodes it when first used.
 */
public class SecureFileVersionSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the array constructor and cleared after decoding. Only one of the two fields
     * holds the data at any time.
     */
    private Object[] flattened;
    /**
     * Null until rebuild runs, when the set was made from an array.
     */
    private List<SecureFileVersion> fileVersions;

    public SecureFileVersionSet() {
        fileVersions = new ArrayList<SecureFileVersion>();
    }

    /**
     * @param flattened the array toBytes made, each element a byte[]
     */
    public SecureFileVersionSet(Object[] flattened) {
        this.flattened = flattened;
    }

    public synchronized void add(SecureFileVersion fileVersion) {
        rebuild();
        fileVersions.add(fileVersion);
    }

    /**
     * @return a copy of the versions
     */
    public synchronized List<SecureFileVersion> getFileVersions() {
        rebuild();
        // Returns a copy, so callers can iterate it while another thread adds to the set.
        return new ArrayList<SecureFileVersion>(fileVersions);
    }

    public synchronized int size() {
        rebuild();
        return fileVersions.size();
    }

    /**
     * @return one byte[] for each version
     */
    public synchronized Object[] toBytes(boolean includeEncPathTypeStruct) {
        rebuild();
        final Object[] result = new Object[fileVersions.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = fileVersions.get(i).toBytes(includeEncPathTypeStruct);
        }
        return result;
    }

    private void rebuild() {
        if (fileVersions == null) {
            // Each element is cast to byte[] and decoded by the SecureFileVersion byte
            // constructor, which reads the form toBytes wrote.
            fileVersions = new ArrayList<SecureFileVersion>(flattened.length);
            for (Object element : flattened) {
                fileVersions.add(new SecureFileVersion((byte[]) element));
            }
            // Dropped so the decoding runs only once and the bytes are not kept twice.
            flattened = null;
        }
    }

    @Override
    public synchronized String toString() {
        // Calling size decodes a set that is still in array form.
        return "SecureFileVersionSet[size=" + size() + "]";
    }
}
