/*
 * Reads a file through its Volume Shadow Copy instead of the live path. Each constructor asks the
 * shadow provider for a shadow copy and fails with IOException when none comes back, keeping the
 * nominal file for reporting. One native read handle, opened on first need, is shared by
 * getSnapshotSize and getCloseableReader. The reader takes ownership of that handle and the field
 * is cleared, so a later call opens a fresh one.
 */
package com.renrilin.backup.input;

import com.renrilin.backup.input.reader.CloseableInputStreamReader;
import com.renrilin.backup.input.reader.ICloseableByteArrayReader;
import com.renrilin.io.FileUtilityService;
import com.renrilin.keys.PlanUid;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.Os;
import com.google.common.base.Preconditions;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Objects;
import java.util.Optional;

public class VSSInputFile implements IInputFile {
  private final File nominalFile;
  private final File physicalFile;
  /**
   * Opened lazily; the size query reuses it and the next reader takes it over.
   */
  private FileInputStream inputStream;

  protected FileUtilityService fileUtilityService = new FileUtilityService();

  VSSInputFile(File file, PlanUid planUid, Os os, IShadowFileProvider vss, IOpenFilesCheckByPlan eligibilityCheck)
      throws IOException {
    // Rejects non-Windows with IllegalArgumentException before the provider is ever called.
    Preconditions.checkArgument(os == Os.Windows, "Should only try to use shadow on windows");
    this.nominalFile = file;
    Optional<VolumeShadowFile> shadowFile;
    try {
      shadowFile = vss.getVolumeShadowFile(file, planUid, eligibilityCheck);
    } catch (Exception ex) { // the shadow file provider may throw a generic exception
      throw new IOException("Unable to get shadow file", ex);
    }
    // An empty result gets the same message as a thrown failure, but carries no cause.
    if (!shadowFile.isPresent()) {
      throw new IOException("Unable to get shadow file");
    }
    // A present shadow without a file fails here with NullPointerException rather than later, when
    // the stream is opened.
    this.physicalFile = Objects.requireNonNull(shadowFile.get().getVssFile());
  }

  @Override
  public Optional<Long> getSnapshotSize() throws IOException {
    // If this runs before getCloseableReader, the stream opened here is the one the reader later
    // receives, so the handle is not opened twice.
    if (inputStream == null) {
      inputStream = openVssStream(physicalFile);
    }
    return Optional.of(inputStream.getChannel().size());
  }

  /**
   * Same steps as the plan-keyed constructor, but the provider is queried by backup set id with
   * that set's eligibility check.
   */
  VSSInputFile(File file, Long backupSetId, Os os, IShadowFileProvider vss, IOpenFilesCheckByBackupSet eligibilityCheck)
      throws IOException {
    Preconditions.checkArgument(os == Os.Windows, "Should only try to use shadow on windows");
    this.nominalFile = file;
    Optional<VolumeShadowFile> shadowFile;
    try {
      shadowFile = vss.getVolumeShadowFile(file, backupSetId, eligibilityCheck);
    } catch (Exception ex) { // the shadow file provider may throw a generic exception
      throw new IOException("Unable to get shadow file", ex);
    }
    if (!shadowFile.isPresent()) {
      throw new IOException("Unable to get shadow file");
    }
    this.physicalFile = Objects.requireNonNull(shadowFile.get().getVssFile());
  }

  @Override
  public File getNominalFile() {
    return nominalFile;
  }

  @Override
  public synchronized ICloseableByteArrayReader getCloseableReader() throws IOException {
    if (inputStream == null) {
      inputStream = openVssStream(physicalFile);
    }
    // The field is cleared before returning, so this object never hands out or reuses a stream the
    // reader may already have closed.
    FileInputStream stream = inputStream;
    inputStream = null;
    return new CloseableInputStreamReader(stream);
  }

  private static FileInputStream openVssStream(File physicalFile) throws IOException {
    // The "\\?\" prefix makes Windows take the path literally, which also lifts the usual MAX_PATH
    // length limit.
    String vssPath = "\\\\?\\" + physicalFile.getPath();
    // Opens read-only, shares both read and write so other holders of the file are not blocked,
    // and fails rather than creates if the file is missing.
    WinNT.HANDLE hFile = Kernel32.INSTANCE.CreateFile(vssPath, WinNT.GENERIC_READ,
        WinNT.FILE_SHARE_READ | WinNT.FILE_SHARE_WRITE, null,
        WinNT.OPEN_EXISTING,
        WinNT.FILE_ATTRIBUTE_NORMAL, null);

    if (WinBase.INVALID_HANDLE_VALUE.equals(hFile)) {
      // The message carries the Win32 error code from GetLastError.
      throw new IOException(Kernel32.INSTANCE.GetLastError() + " opening " + vssPath);
    }
    // Wrap the native handle in a FileDescriptor so it can be read through a FileInputStream.
    FileDescriptor fileDescriptor = new FileDescriptor();
    try {
      // Relies on FileDescriptor having a private long field named "handle" and on reflective
      // access to it being permitted; any failure lands in the catch below.
      Field handleField = FileDescriptor.class.getDeclaredField("handle");
      handleField.setAccessible(true);
      handleField.setLong(fileDescriptor, Pointer.nativeValue(hFile.getPointer()));
      return new FileInputStream(fileDescriptor);
    } catch (Throwable exception) {
      // No stream owns the handle yet, so it is closed here to avoid leaking it before the wrapped
      // IOException is thrown.
      Kernel32.INSTANCE.CloseHandle(hFile);
      throw new IOException("Could not wrap native handle to " + vssPath, exception);
    }
  }

  @Override
  public String toString() {
    // Shows the nominal path, not the shadow path that is actually read.
    return nominalFile.toString();
  }
}
