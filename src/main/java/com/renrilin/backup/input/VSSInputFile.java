package com.renrilin.backup.input;

import com.renrilin.backup.input.reader.CloseableInputStreamReader;
import com.renrilin.backup.input.reader.ICloseableByteArrayReader;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.Os;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/**
 * Hands out shadow files for reading. This is a wrapper around the file taken from the VSS service: the nominal file
 * is the one callers think they read, while the data comes from the physical shadow copy.
 */
public class VSSInputFile implements IInputFile {
	/**
	 * Callers see nominalFile; every byte read comes from physicalFile, the shadow copy.
	 */
	private final File nominalFile;
	private final File physicalFile;
	
    private FileInputStream inputStream;
    
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    VSSInputFile(final File file, final PlanUid planUid, final Os os, final IShadowFileProvider vss,
            final IOpenFilesCheckByPlan eligibilityCheck) throws IOException {
        // Any other OS fails with IllegalArgumentException before the shadow provider is called.
        Preconditions.checkArgument(os == Os.Windows, "Should only try to use shadow on windows");
        this.nominalFile = file;
        Optional<VolumeShadowFile> shadowFile;
        try {
            shadowFile = vss.getVolumeShadowFile(file, planUid, eligibilityCheck);
        }
        catch (Exception ex) {
            // Every provider failure, runtime exceptions included, becomes an IOException, so
            // callers handle a single type.
            throw new IOException("Unable to get shadow file", ex);
        }
        // An empty result also fails construction, but with no cause attached.
        if (!shadowFile.isPresent()){
        	throw new IOException("Unable to get shadow file");
        }
        // A shadow file with a null path fails here with NullPointerException, so physicalFile is
        // never null afterwards.
        this.physicalFile = Objects.requireNonNull(shadowFile.get().getVssFile());
    }
    
    @Override
    public Optional<Long> getSnapshotSize() {
    	// Reports the size of the shadow copy, which can differ from the live file's current size.
    	return Optional.of(physicalFile.length());
    }

    /**
     * @param file
     * @param backupSetId
     * @param os
     * @param vss
     * @param eligibilityCheck
     * @throws IOException
     */
    VSSInputFile(
    		final File file, 
    		final Long backupSetId, 
    		final Os os, 
    		final IShadowFileProvider vss,
            final IOpenFilesCheckByBackupSet eligibilityCheck) throws IOException {
        // Same steps as the plan-based constructor, but the lookup is keyed by backup set id.
        Preconditions.checkArgument(os == Os.Windows, "Should only try to use shadow on windows");
        this.nominalFile = file;
        Optional<VolumeShadowFile> shadowFile;
        try {
            shadowFile = vss.getVolumeShadowFile(file, backupSetId, eligibilityCheck);
        }
        catch (Exception ex) {
            throw new IOException("Unable to get shadow file", ex);
        }
        if (!shadowFile.isPresent()){
        	throw new IOException("Unable to get shadow file");
        }
        this.physicalFile = Objects.requireNonNull(shadowFile.get().getVssFile());
    }

    /**
     * @return The nominal file, or the virtual file that users of this class 'think' they are reading from.
     */
    @Override
    public File getNominalFile() {
        return nominalFile;
    }

    /**
     * Opens the shadow file and returns a closeable reader over it.
     * 
     * @return The reader instance.
     * @throws IOException - if the shadow file cannot be opened.
     */
    @Override
    public synchronized ICloseableByteArrayReader getCloseableReader() throws IOException {
        Preconditions.checkState(inputStream == null, "should only open once at a time");
        // Opens the shadow copy, never the nominal path.
        inputStream = fileUtilityService.newFileInputStream(physicalFile);
        // Closing the reader frees this file for the next open.
        return new CloseableInputStreamReader(inputStream) {
            @Override
            public void close() throws IOException {
                super.close();
                synchronized (VSSInputFile.this) {
                    inputStream = null;
                }
            }
        };
    }

    @Override
    public String toString() {
        // Logs show the user's path, not the shadow path.
        return nominalFile.toString();
    }
}
