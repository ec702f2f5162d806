/*
 * Runs PatchManager with the service and true and returns its answer as the command result;
 * arguments are ignored.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.upgrade.PatchManager;

/**
 * fake.download: what the service does once the DownloadManager has its patches (CPService's download handler),
 * without a download: the patches already in the upgrade folder count as downloaded and the next one is applied.
 * The result is whether a patch was applied.
 */
public class FakeDownloadCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        result.setResult(PatchManager.run(app, true));
    }
}
