package com.jniwrapper;

import com.sun.jna.NativeLibrary;

/**
 * Stand-in for JNIWrapper's Library, over JNA: a native library loaded by name.
 */
public class Library {

    private final NativeLibrary library;

    /**
     * @throws UnsatisfiedLinkError when the library cannot be loaded on this system
     */
    public Library(String name) {
        this.library = NativeLibrary.getInstance(name);
    }

    public Function getFunction(String name) {
        return new Function(library.getFunction(name));
    }
}
