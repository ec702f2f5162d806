package com.jniwrapper;

/**
 * Stand-in for JNIWrapper's Function, over JNA: calls a native function (C calling convention of the platform, stdcall
 * being the same on 64-bit Windows) and takes back what it wrote through pointer arguments.
 */
public class Function {

    private final com.sun.jna.Function function;

    Function(com.sun.jna.Function function) {
        this.function = function;
    }

    public void invoke(Parameter returnValue, Parameter[] parameters) {
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            arguments[i] = parameters[i].toArgument();
        }
        int result = function.invokeInt(arguments);
        for (int i = 0; i < parameters.length; i++) {
            parameters[i].afterCall(arguments[i]);
        }
        // This stub sets only an Int32 return value; the library fills any return type.
        if (returnValue instanceof Int32) {
            ((Int32) returnValue).setValue(result);
        }
    }
}
