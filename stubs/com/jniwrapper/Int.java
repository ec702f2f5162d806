package com.jniwrapper;

/**
 * Stand-in for JNIWrapper's Int: a C int (32 bits).
 */
public class Int extends Int32 {

    public Int() {
    }

    public Int(int value) {
        super(value);
    }
}
