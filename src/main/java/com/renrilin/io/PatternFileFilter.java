/*
 * FileFilter with a pattern compiled once. Two chainable switches set what it checks: nameOnly
 * matches the bare name, and filesOnly rejects anything that is not a regular file.
 */
package com.renrilin.io;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the files whose path (or, with nameOnly, whose name) matches a regular expression; with filesOnly, no
 * folders.
 */
public class PatternFileFilter implements FileFilter {

    private final Pattern pattern;

    private boolean nameOnly;

    private boolean filesOnly;

    public PatternFileFilter(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * Returns this, so a call like new PatternFileFilter(regex).nameOnly().filesOnly() configures
     * the filter in one expression.
     */
    public PatternFileFilter nameOnly() {
        this.nameOnly = true;
        return this;
    }

    public PatternFileFilter filesOnly() {
        this.filesOnly = true;
        return this;
    }

    @Override
    public boolean accept(File file) {
        // The filesOnly check comes first, so folders and missing paths are rejected without any
        // regex work.
        if (filesOnly && !file.isFile()) {
            return false;
        }
        // matches() needs the whole string to match, so ".*\.txt" with nameOnly accepts "a.txt"
        // but "txt" does not.
        return pattern.matcher(nameOnly ? file.getName() : FileUtility.fixSeparators(file.getPath())).matches();
    }
}
