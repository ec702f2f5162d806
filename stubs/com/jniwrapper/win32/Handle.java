package com.jniwrapper.win32;

import com.jniwrapper.Pointer;

/**
 * Stand-in for JNIWrapper's win32 Handle: a Windows HANDLE value.
 */
public class Handle extends Pointer.Void {

    private final com.sun.jna.Pointer handle;

    public Handle(com.sun.jna.Pointer handle) {
        this.handle = handle;
    }

    public com.sun.jna.Pointer getPointer() {
        return handle;
    }

    @Override
    public long getValue() {
        return com.sun.jna.Pointer.nativeValue(handle);
    }

    @Override
    protected Object toArgument() {
        return handle;
    }
}
