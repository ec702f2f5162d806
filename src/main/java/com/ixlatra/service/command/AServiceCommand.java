package com.ixlatra.service.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.service.CPService;

/**
 * Base of the service's commands: they run against the service itself.
 */
public abstract class AServiceCommand extends ACommonCommand {

    protected CPService app;

    @Override
    public void init(IBackupApp app) {
        super.init(app);
        this.app = (CPService) app;
    }
}
