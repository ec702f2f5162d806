/*
 * Value object for the settings of a rotating log file. Equality covers all four stored fields,
 * and FileHandlerParamsXmlTransformer writes these fields to XML and reads them back.
 */
package com.renrilin.logging;

import java.io.Serializable;
import java.util.logging.Level;

/**
 * The settings of a rotating log file: its pattern (as java.util.logging.FileHandler takes it), the size limit of
 * one file in bytes, the number of files and whether to append to an existing file.
 */
public class FileHandlerParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Pattern is the only field with a setter; changing it on an object held in a hash-based
     * collection changes its hash and strands it there.
     */
    private String pattern;
    private int limit;
    private int count;
    private boolean append;

    public FileHandlerParams(String pattern, int limit, int count, boolean append) {
        this.pattern = pattern;
        this.limit = limit;
        this.count = count;
        this.append = append;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public int getLimit() {
        return limit;
    }

    public int getCount() {
        return count;
    }

    public boolean isAppend() {
        return append;
    }

    /**
     * The level of the records the file takes: all.
     */
    public Level getLevel() {
        // Fixed rather than stored, so it plays no part in equals, hashCode or the XML form.
        return Level.ALL;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FileHandlerParams)) {
            return false;
        }
        final FileHandlerParams p = (FileHandlerParams) o;
        // The pattern is compared null-safely: two params with null patterns and the same numbers
        // are equal.
        return limit == p.limit && count == p.count && append == p.append
                && (pattern == null ? p.pattern == null : pattern.equals(p.pattern));
    }

    @Override
    public int hashCode() {
        // Hashes only the pattern, which equals always compares, so equal objects share a hash;
        // params that differ only in limit, count or append collide.
        return pattern == null ? 0 : pattern.hashCode();
    }

    @Override
    public String toString() {
        return "pattern=" + pattern + ", limit=" + limit + ", count=" + count + ", append=" + append;
    }
}
