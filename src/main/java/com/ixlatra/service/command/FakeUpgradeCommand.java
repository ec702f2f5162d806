/*
 * Creates a new UpgradeFaker for the service and runs it on the calling thread; arguments are
 * ignored and no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.upgrade.UpgradeFaker;

/**
 * fake.upgrade: the development upgrade test of UpgradeFaker (the test jar unzipped into the upgrade folder, the UIs
 * told of the upgrade), as ServiceCommand's "fake.upgrade" runs it.
 */
public class FakeUpgradeCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        new UpgradeFaker(app).run();
    }
}
