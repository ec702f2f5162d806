/*
 * Captures Windows file metadata during backup and reapplies it on restore. getMetadata packs
 * attribute flags, the four timestamps read through an open file handle, and the ACL text from
 * CachedWindowsAclReader into a WindowsMetadataV3. applyMetadata works on MetadataItems in up to
 * two passes: directories, and read-only files with V1 metadata, are marked deferred on the first
 * call and handled when the item is passed in again. The deferred and applied flags on the item
 * carry that state between calls. Alternate data streams are reported as NamedStreamFile
 * resources, and getResourceFileParent maps a "file:stream" path back to its owning file.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.win.io.FileAttributes;
import com.renrilin.os.win.io.FileStreams;
import com.renrilin.os.win.io.NamedStreamFile;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.io.FileSystem;
import com.sun.jna.Memory;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

public class WindowsMetadataHandler extends AMetadataHandler {
    private static final Logger log = LoggerFactory.getLogger(WindowsMetadataHandler.class);

    /**
     * Left null off Windows or when FileStreams construction throws; getNamedStreams then reports
     * no streams.
     */
    protected FileStreams fileStreams;
    private final CachedWindowsAclReader aclReader;

    /**
     * False by default, so applyMetadata skips restoring ACLs until
     * setUseOriginalPermissions(true) is called.
     */
    private boolean useOriginalPermissions = false;

    public WindowsMetadataHandler() {
        this(new CachedWindowsAclReader());
    }

    public WindowsMetadataHandler(CachedWindowsAclReader aclReader) {
        this.aclReader = aclReader;
        // FileStreams is created only on Windows, and a failure is logged rather than thrown, so
        // the handler still works without stream support.
        if (isWindows()) {
            try {
                fileStreams = new FileStreams();
            } catch (Exception e) {
                log.warn("Problem initializing FileStreams - e=" + e, e);
            }
        }
    }

    boolean isWindows() {
        return SystemProperties.isOs(Os.Windows);
    }

    /**
     * Accepts only file type codes 0, 1 and 2 from FileStat; every other code is unsupported.
     */
    @Override
    public boolean isSupported(FileStat fileStat) {
        byte filetype = fileStat.getFileType();
        return (filetype == 0 || filetype == 1
            || filetype == 2);
    }

    /**
     * Returns null, not an empty array, when the file has no named streams, is not a regular file,
     * or streams are unavailable.
     */
    @Override
    public ResourceFile[] getResourceFiles(File file) {
        ResourceFile[] metadataFiles = null;
        NamedStreamFile[] namedStreams = this.getNamedStreams(file);
        if (namedStreams != null && namedStreams.length > 0) {
            metadataFiles = namedStreams;
        }
        return metadataFiles;
    }

    /**
     * Treats the last colon after the path prefix as the stream separator. For "C:\dir\f.txt:s"
     * the prefix length is 3 and the colon is at 12, so the result is "C:\dir\f.txt". For
     * "C:\dir\f.txt" the only colon is at 1, not past the prefix, so the result is null.
     */
    @Override
    public File getResourceFileParent(String filePath) {
        int prefixLength = FilenameUtils.getPrefixLength(filePath);
        int locationOfSep = filePath.lastIndexOf((int) ':');
        if (locationOfSep > prefixLength) {
            File parentFile;
            parentFile = new File(filePath.substring(0, locationOfSep));
            return parentFile;
        }
        return null;

    }

    private NamedStreamFile[] getNamedStreams(File file) {
        NamedStreamFile[] namedStreams = null;
        if (fileStreams != null && file.isFile()) { // fileStreams is null when it couldn't be initialized
            try {
                namedStreams = fileStreams.getNamedStreams(file);
            } catch (FileNotFoundException e) {
                log.debug("Problem getting named streams for file={}", file, e);
            }
        }
        return namedStreams;
    }

    /**
     * Named streams get no metadata of their own and return null. Attribute flags and the ACL are
     * always recorded; timestamps are left unset when the handle cannot be opened or
     * FILE_BASIC_INFO cannot be read, and in that case only a debug message is logged.
     */
    @Override
    public AMetadata getMetadata(File file) throws Exception {

        if (file instanceof NamedStreamFile) {
            return null;
        }

        WindowsMetadataV3 meta = new WindowsMetadataV3();

        // Read file attributes
        long flags = FileAttributes.getFileAttributeFlags(file);
        meta.setFileAttributeFlags(flags);

        log.trace("Fetching metadata for file={}", file);

        WinNT.HANDLE fileHandle = null;
        try {

            // FILE_FLAG_BACKUP_SEMANTICS is required by Win32 to open a directory handle, so the
            // same call works for files and directories; reads are shared with other openers.
            fileHandle = Kernel32.INSTANCE.CreateFile(
                file.getAbsolutePath(),
                Kernel32.GENERIC_READ,
                Kernel32.FILE_SHARE_READ,
                new WinBase.SECURITY_ATTRIBUTES(),
                Kernel32.OPEN_EXISTING,
                Kernel32.FILE_ATTRIBUTE_NORMAL | Kernel32.FILE_FLAG_BACKUP_SEMANTICS,
                null
            );

            if (fileHandle != null) {

                // The buffer is sized to FILE_BASIC_INFO, and that size is passed as the buffer
                // length so GetFileInformationByHandleEx fills exactly one structure.
                Memory basicInfoPointer = new Memory(WinBase.FILE_BASIC_INFO.sizeOf());
                boolean success = Kernel32.INSTANCE.GetFileInformationByHandleEx(
                    fileHandle, WinBase.FileBasicInfo, basicInfoPointer, new WinDef.DWORD(basicInfoPointer.size())
                );

                if (success) {

                    WinBase.FILE_BASIC_INFO fbi = new WinBase.FILE_BASIC_INFO(basicInfoPointer);
                    // Each 64-bit FILETIME value is converted to Java epoch milliseconds by
                    // FILETIME.toTime.
                    long createTime = new WinBase.FILETIME(fbi.CreationTime).toTime();
                    long accessTime = new WinBase.FILETIME(fbi.LastAccessTime).toTime();
                    long changeTime = new WinBase.FILETIME(fbi.ChangeTime).toTime();
                    long lastModifiedTime = new WinBase.FILETIME(fbi.LastWriteTime).toTime();

                    log.trace("Processed file={} found createTime={} accessTime={}", file, createTime, accessTime);

                    meta.setAccessDate(accessTime);
                    meta.setCreateDate(createTime);
                    meta.setChangeDate(changeTime);
                    meta.setLastModifiedDate(lastModifiedTime);

                } else {
                    log.debug("Unable to get file time, skipping adding metadata for file; file={}", file);
                }

            } else {
                log.debug("Unable to open file handle, skipping adding metadata for file; file={}", file);
            }

        } finally {

            if (fileHandle != null) {
                Kernel32.INSTANCE.CloseHandle(fileHandle);
            }
        }

        // get ACL
        String[] acls = AclEntryUtil.fromAclEntryList(aclReader.getAcls(file));
        // When the ACL cannot be read, getAcls returns an empty list, so an empty ACL text array
        // is stored rather than an exception being thrown.
        meta.setAclText(acls);

        return meta;
    }

    public boolean isUseOriginalPermissions() {
        return useOriginalPermissions;
    }

    public void setUseOriginalPermissions(boolean useOriginalPermissions) {
        this.useOriginalPermissions = useOriginalPermissions;
    }

    /**
     * Must be called a second time for directories and for deferred read-only files, with the same
     * item, before their metadata is written. setApplied(false) on a deferral tells the caller
     * nothing was applied yet. Metadata that is not WindowsMetadataV1 is only logged, and the
     * item's flags are left unchanged.
     */
    @Override
    public void applyMetadata(MetadataItem item) throws Exception {

        File file = item.getOutputFile();
        AMetadata metadata = item.getMetadata();

        // If item type is a directory, and we aren't on the second time the directory is called, then defer the
        // metadata application to be run again at the end of the restore.
        if (file.isDirectory()) {
            // Deferring directories means their timestamps and attributes are set after their
            // contents are restored. Writing children would otherwise change a directory's times,
            // and a read-only attribute would block that writing.
            if (!item.isDeferred()) {
                item.setApplied(false);
                item.setDeferred(true);
                return;

            } else {
                item.setDeferred(false);
            }
        }

        // Assumes setApplied(true) on success; only the read-only deferral below clears it again.
        if (metadata instanceof WindowsMetadataV1) {

            // Assume true, clear if we didn't set it.
            item.setApplied(true);

            WindowsMetadataV1 winMetadata = (WindowsMetadataV1) metadata;
            FileSystem.FileAttributes attrs = new FileSystem.FileAttributes(winMetadata.getFileAttributeFlags());

            if (!item.isDeferred()) {
                // if it is file with read-only attribute we can't apply metadata now, because on
                // first stage we only creates/overwrites files and existence of read-only flag is
                // guaranteed only that we can't write to it, so the best decision is
                // - don't do anything with metadata for this file and wait for second stage, where
                // metadata will be successfully applied
                if (attrs.isReadOnly() && !file.isDirectory()) {
                    item.setApplied(false);
                    item.setDeferred(true);
                    return;
                }
            } else {
                item.setDeferred(false);
            }

            // Generally speaking, user does not expect that some files take on System or Hidden attributes within
            // their folder structure, although it is possible they exist there and should be set as such. In general
            // though we should clear out these attributes:
            if (!item.isOriginalLocation()) {
                if (attrs.isSystem()) {
                    attrs.remove(4L); // system
                }
                if (attrs.isHidden()) {
                    attrs.remove(2L); // hidden
                }
            }

            // Apply metadata to file
            FileAttributes.setFileAttributes(file, attrs);

            // Read our extra version of metadata...
            if (metadata instanceof WindowsMetadataV2) {
                // Only WindowsMetadataV2 carries timestamps and ACL text; plain V1 metadata stops
                // after the attribute flags.
                WindowsMetadataV2 winMetadataV2 = (WindowsMetadataV2) metadata;

                // InvalidPathException from toPath aborts both the timestamp and the ACL step, but
                // the attribute flags set above stay applied.
                try {

                    boolean shouldAttemptSet = false;
                    BasicFileAttributeView basicFileView = null;
                    AclFileAttributeView aclView = null;

                    basicFileView = Files.getFileAttributeView(file.toPath(), BasicFileAttributeView.class);
                    if (basicFileView != null) {
                        shouldAttemptSet = true;
                    } else {
                        log.debug("couldn't get basic file attribute view for file, not setting metadata on new file; file={}", file);
                    }

                    if (shouldAttemptSet) {

                        // A time of 0 means the property is missing or the source file didn't have it; it isn't applied.
                        FileTime accessTime = null;
                        long accessTimeMS = winMetadataV2.getAccessDate();

                        if (accessTimeMS > 0) {
                            accessTime = FileTime.fromMillis(accessTimeMS);
                        } else {
                            log.debug("no access time stamp on metadata object, not applying to file; file={}", file);
                        }

                        FileTime createTime = null;
                        long createTimeMS = winMetadataV2.getCreateDate();
                        if (createTimeMS > 0) {

                            createTime = FileTime.fromMillis(createTimeMS);

                        } else {
                            log.debug("No create time stamp on metadata, not applying to file; file={}", file);
                        }

                        // The last-modified time is passed as null, which BasicFileAttributeView
                        // leaves unchanged; a null access or create time likewise keeps the file's
                        // current value.
                        basicFileView.setTimes(
                            null,
                            accessTime,
                            createTime
                        );

                    }

                    // based on whether the user has selected to use original permissions or not, we may not apply ACL's
                    if (this.useOriginalPermissions) {

                        // An IllegalArgumentException from parsing or setting the ACL is logged,
                        // but the timestamps set above are kept.
                        try {

                            aclView = Files.getFileAttributeView(file.toPath(), AclFileAttributeView.class);
                            if (aclView != null) {
                                List<AclEntry> acls = AclEntryUtil.fromArray(winMetadataV2.getAclText());
                                aclView.setAcl(acls);
                            } else {
                                log.debug("couldn't get ACL file attribute view for file, not setting ACL metadata on new file; file={}", file);
                            }

                        } catch (IllegalArgumentException iae) {
                            log.error("Invalid ACL when applying metadata", iae);
                        }

                    } else {
                        log.debug("Not applying ACL's because user user chose to restore with user permissions; file={}", file);
                    }

                } catch (InvalidPathException e) {
                    log.debug("Couldn't apply metadata, invalid path; file={}", file, e);
                }

            }

        } else {
            // Unsupported metadata types, including null, are not applied.
            log.trace("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }
    }
}
