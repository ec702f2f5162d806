/*
 * Guava idle service that exposes install-level folder locations as Path values, read from the
 * static CpsFolders helpers or from ClientCommonFolders, plus a root-install flag. Starting it
 * only checks that CpsFolders was initialized first, and stopping it does nothing.
 */
package com.renrilin.service.app;

import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.renrilin.os.ClientCommonFolders;
import com.renrilin.service.IUniversalService;
import com.renrilin.utils.SystemProperties;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AbstractIdleService;

import java.nio.file.Path;
import java.nio.file.Paths;

public class LocationService extends AbstractIdleService implements IUniversalService {

    /** {@inheritDoc} */
    @Override
    protected void startUp() throws Exception {
        // checkState throws IllegalStateException here, which makes the Guava service fail to
        // start.
        Preconditions.checkState(CpsFolders.isInitialized(), "CpsFolders must be initialized prior to starting services.");
    }

    /** {@inheritDoc} */
    @Override
    protected void shutDown() throws Exception {
    }

    public boolean isRootInstall() {
        return SystemProperties.isRootInstall();
    }

    public Path getConfPath() {
        return CpsFolders.getConfigPath();
    }

    /**
     * The log and common-data folders come back as strings and are wrapped with Paths.get.
     */
    public Path getLogPath() {
        return Paths.get(CpsFolders.getLogFolder());
    }

    public Path getAppData() {
        return Paths.get(CpsFolders.getCommonData());
    }

    public Path getPACFilePath() {
        return CpsFolders.getPACFilePath();
    }

    public Path getLibraryPath() {
        return Paths.get(new ClientCommonFolders().getLibrary(CPService.getAppBaseName()));
    }

}
