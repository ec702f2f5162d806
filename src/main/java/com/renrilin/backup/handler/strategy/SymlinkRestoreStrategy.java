/*
 * On non-Windows systems, this restores a symbolic link whose temp file holds the link target as
 * bytes. replace converts that temp file into a real symlink at the same path and then lets
 * RestoreStrategy move it. outputFileExists checks for the link itself. On Windows both overrides
 * simply defer to RestoreStrategy.
 */
package com.renrilin.backup.handler.strategy;

import com.renrilin.backup.handler.IBlockRestoreChecksumTool;
import com.renrilin.backup.handler.restoretool.ARestoreFileUtilityService;
import com.renrilin.backup.handler.restoretool.RestoreToolException;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;

public class SymlinkRestoreStrategy extends RestoreStrategy<MD5Value> {
    /**
     * The cap is 1024 * 1024 bytes, the most temp-file content read into memory as a link target.
     */
    public static final long MAX_ALLOWED_SYMLINK_SIZE = 1048576L;

    public SymlinkRestoreStrategy(Control control, IBlockRestoreChecksumTool<MD5Value> blockRestoreChecksumTool,
            FileType fileType, long sourceLength, MD5Value sourceChecksum, File outputFile, RestoreJob job,
            ARestoreFileUtilityService restoreFileUtilityService) {
        super(control, blockRestoreChecksumTool, fileType, sourceLength, sourceChecksum, outputFile, job,
                restoreFileUtilityService);
    }

    @Override
    protected boolean outputFileExists(final File outputFile) {
        if (SystemProperties.isOs(Os.Windows)) {
            return super.outputFileExists(outputFile);
        } else {
            // This checks the link itself. java.io.File.exists follows links, so a dangling link
            // would look absent there and the move would collide with it.
            return fileUtilityService.symlinkExists(outputFile);
        }
    }

    @Override
    protected void replace(final File tmpFile, final File outputFile, final boolean copyAllowed) throws IOException,
        RestoreToolException {

        if (SystemProperties.isOs(Os.Windows)) {
            super.replace(tmpFile, outputFile, copyAllowed);
        } else {
            boolean isSymLink = fileUtilityService.isSymlink(tmpFile);
            if (isSymLink) {
                super.replace(tmpFile, outputFile, copyAllowed);
            } else {
                // Only this strategy's own temp file holds a target. When finishRestore moves an
                // existing output aside, the source is outputFile, so that move goes straight to
                // the base class.
                if (fileUtilityService.compareTo(tmpFile.getAbsolutePath(), super.getTmpFile().getAbsolutePath()) != 0) {
                    super.replace(tmpFile, outputFile, copyAllowed);
                    return;
                }

                if (fileUtilityService.length(tmpFile) > MAX_ALLOWED_SYMLINK_SIZE) {
                    throw new IOException(String.format("Temp file exceeds maximum allowed size of %d bytes",
                        MAX_ALLOWED_SYMLINK_SIZE));
                }

                // The temp file holds the link target; recreate it as a symlink at the same path.
                byte[] bytes = fileUtilityService.readBytes(tmpFile.getAbsolutePath());
                // The whole file content, decoded as UTF-8, becomes the link target.
                final String actualFile = Utf8.newString(bytes);

                // Throw if unable to delete the file. Keeping this around will cause an eventual
                // EEXIST when restoring the actual symlink.
                boolean deleteTempFileSucceeded = fileUtilityService.deleteAll(tmpFile);
                if (!deleteTempFileSucceeded) {
                    throw new IOException("Failed to delete temp file");
                }

                // The link is created at the temp path, so the base replace then moves it exactly
                // as it would a plain temp file.
                fileUtilityService.symlinkRestoreFile(actualFile, tmpFile.getPath());

                super.replace(tmpFile, outputFile, copyAllowed);
            }
        }
    }

}
