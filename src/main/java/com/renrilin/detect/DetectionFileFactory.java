/*
 * Turns a path and an event type into a DetectionFile snapshot. It takes the file type, size and
 * modification time from one FileStat, adds the MIME type and an MD5 checksum from the throttled
 * hasher, and stamps the time of detection.
 */
package com.renrilin.detect;

import com.renrilin.backup.manifest.Version;
import com.renrilin.hash.ThrottledMD5FileHasher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

public class DetectionFileFactory implements IDetectionFileFactory
{
    private static final Logger log = LoggerFactory.getLogger(DetectionFileFactory.class);
    
    private final ThrottledMD5FileHasher fileHasher;
    
    public DetectionFileFactory(ThrottledMD5FileHasher fileHasher)
    {
        this.fileHasher = Objects.requireNonNull(fileHasher);
    }
    
    @Override
    public DetectionFile createFile(String filePath, FileEventType eventType)
    {
        File file = new File(filePath); 
        FileStat fileStat = FileStat.getFileStat(file);
       
        DetectionFile.Builder fileBuilder = new DetectionFile.Builder();
        fileBuilder.fileEventType(eventType);
        fileBuilder.fileType(FileType.fromByte(fileStat.getFileType()));
        fileBuilder.fullPath(filePath);
        // A negative modification time is clamped, so -1 from the stat becomes 0.
        fileBuilder.lastModified(Math.max(fileStat.lastModified(), 0L));
        fileBuilder.length(fileStat.length());
        fileBuilder.mimeType(MIMEDetection.getMIMEType(filePath));

        try
        {
            fileBuilder.md5(fileHasher.generateFileChecksum(file).toString());
        }
        catch(FileNotFoundException e)
        {
            // A file that is gone by hashing time gets the DELETED marker as its MD5. Any other
            // IOException leaves md5 unset on the builder.
            fileBuilder.md5(Version.DELETED.toString());
            log.debug("File not found exception hashing file at path={}", file.getAbsolutePath(), e);
        }
        catch(IOException e)
        {
            log.debug("IO exception hashing file at path={}", file.getAbsolutePath(), e);
        }
        
        // The stamp is taken after hashing, so for a large file it can be well after the stat.
        fileBuilder.detectionTimestamp(Time.getNowInMillis());
        return fileBuilder.build();
    }
}
