/*
 * Records the outcome of restoring one file: a result code, the requested output path, an actual
 * output path that may be set afterwards, and an error message. All constructors lead to the
 * three-argument one, and the exception constructor derives its code from the exception type. Each
 * isX method tests for exactly one code.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.handler.restoretool.RestoreToolException;

/**
 * indicates result of a single file restore operation
 */
public class RestoreResult {

    public enum ResultCode {
        OK,
        SKIPPING_UNSUPPORTED_FILE,
        CHECKSUM_FAILED,
        UNABLE_TO_REPLACE_ORIGINAL,
        RESTORE_TOOL_FAILED,
        RESTORE_TOOL_TIMED_OUT,
        UNKNOWN,
        RESTORE_FAILED,
        SKIPPED_EXISTING_FILE,
    }

    /**
     * Package-private and not final, so code in this package can change the code after
     * construction.
     */
    ResultCode resultCode;
    private final String outputPath;
    /**
     * Stays null until setActualOutputPath is called, in which case toString prints "null" for it.
     */
    private String actualOutputPath;
    private final String errorMessage;

    public RestoreResult(final String outputPath) {
        this(ResultCode.OK, outputPath);
    }

    public RestoreResult(final ResultCode resultCode, final String outputPath) {
        this(resultCode, outputPath, null);
    }

    public RestoreResult(final Exception e, final String outputPath) {
        // The exception must not be null, since its message is read here; a RestoreToolException
        // gives RESTORE_TOOL_FAILED, and any other exception gives RESTORE_FAILED.
        this((e instanceof RestoreToolException) ? ResultCode.RESTORE_TOOL_FAILED : ResultCode.RESTORE_FAILED, outputPath, e.getMessage());
    }

    public RestoreResult(final ResultCode resultCode, final String outputPath, final String errorMessage) {
        this.resultCode = resultCode;
        this.outputPath = outputPath;
        // A null message is stored as an empty string, so getErrorMessage and toString never yield
        // null for it.
        if (errorMessage == null) {
            this.errorMessage = "";
        } else {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Only OK counts, so either skip code also makes this false.
     */
    public boolean isOk() {
        return resultCode == ResultCode.OK;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public String getActualOutputPath() {
        return actualOutputPath;
    }

    /**
     * Returns this so the call can be chained onto a constructor, e.g. new
     * RestoreResult(path).setActualOutputPath(renamed).
     */
    public RestoreResult setActualOutputPath(final String actualOutputPath) {
        this.actualOutputPath = actualOutputPath;
        return this;
    }

    public boolean isSkippingUnsupportedFile() {
        return resultCode == ResultCode.SKIPPING_UNSUPPORTED_FILE;
    }

    public boolean isProblemChecksumFailed() {
        return resultCode == ResultCode.CHECKSUM_FAILED;
    }

    public boolean isProblemUnableToReplaceOriginal() {
        return resultCode == ResultCode.UNABLE_TO_REPLACE_ORIGINAL;
    }

    public boolean isProblemUnknown() {
        return resultCode == ResultCode.UNKNOWN;
    }

    public boolean isProblemRestoreToolFailed() {
        return resultCode == ResultCode.RESTORE_TOOL_FAILED;
    }

    public boolean isProblemRestoreToolTimedOut() {
        return resultCode == ResultCode.RESTORE_TOOL_TIMED_OUT;
    }

    public boolean isRestoreFailed() {
        return resultCode == ResultCode.RESTORE_FAILED;
    }

    public boolean isSkippedExistingFile() {
        return resultCode == ResultCode.SKIPPED_EXISTING_FILE;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("RestoreResult[");
        b.append("outputPath = ").append(outputPath);
        b.append(", actualOutputPath = ").append(actualOutputPath);
        b.append(", resultCode = ").append(resultCode);
        b.append(", errorMessage = ").append(errorMessage);
        b.append("]");
        return b.toString();
    }


    /**
     * @return Error message or empty string
     */
    public Object getErrorMessage() {
        // The declared type is Object, though the value is always a String; callers needing a
        // String must cast it.
        return errorMessage;
    }
}
