package com.renrilin.engine.v3.fileactivity;

/**
 * Where the file activity that the watcher and the scans report goes (FileActivityDependencies hands it to the
 * scans). Its members come with the files that call them (ScanWork, FileActivityMonitor, FileActivityService).
 */
public class FileActivityHandler {
}
