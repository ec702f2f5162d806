/*
 * One method turns a file path and the event that touched it into a DetectionFile.
 */
package com.renrilin.detect;

/**
 * Builds the detection record of a file that an event touched.
 */
public interface IDetectionFileFactory
{
    DetectionFile createFile(String filePath, FileEventType eventType);
}
