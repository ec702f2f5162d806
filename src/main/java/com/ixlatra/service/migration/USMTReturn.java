/*
 * An immutable value that carries one tool run's outcome from USMT.runJob to its caller. Success
 * rests only on the exit code, not on the message.
 */
package com.ixlatra.service.migration;

/**
 * The result of one run of the User State Migration Tool: its exit code (0 = success), its last line of output
 * (USMT ends with the reason of a failure) and, for a backup, the folder it wrote the migration store to.
 */
public class USMTReturn {

    private final int code;
    private final String message;
    private final String usmtOutputPath;

    public USMTReturn(int code, String message, String usmtOutputPath) {
        this.code = code;
        this.message = message;
        this.usmtOutputPath = usmtOutputPath;
    }

    /**
     * Example: code 0 gives true; any other code, negative ones included, gives false.
     */
    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The store folder of a backup (its USMT/USMT.MIG is the migration file); null for an import.
     */
    public String getUsmtOutputPath() {
        return usmtOutputPath;
    }

    @Override
    public String toString() {
        return "USMTReturn[code=" + code + ", message=" + message + ", usmtOutputPath=" + usmtOutputPath + "]";
    }
}
