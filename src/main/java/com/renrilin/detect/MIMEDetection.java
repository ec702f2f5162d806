/*
 * Detects a file's MIME type with a single shared Tika instance and accepts either a path or a
 * File.
 */
package com.renrilin.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.io.File;

import org.apache.tika.Tika;

public class MIMEDetection
{
    private static final Logger log = LoggerFactory.getLogger(MIMEDetection.class);

    private static final Tika TIKA = new Tika();

    public static String getMIMEType(String fileName) throws IllegalArgumentException
    {
        Preconditions.checkArgument(fileName != null, "fileName is null");

        File file = new File(fileName);
        return getMIMEType(file);
    }

    public static String getMIMEType(File file) throws IllegalArgumentException
    {
        Preconditions.checkArgument(file != null, "file is null");
        
        // Directories and missing files return null without calling Tika.
        if (file.isDirectory() || !file.exists())
        {
            return null;
        }
        
        String mimeType;
        try 
        {
            mimeType = TIKA.detect(file);
            return mimeType;
        } catch (Exception e) 
        {
            log.trace("Failed to determine MIME type for file ({})", file.getAbsolutePath());
            return null;
        }
    }
}
