/*
 * execute reports through the CommandResult it is given and may throw; init runs first with the
 * app.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.IBackupApp;

/**
 * A typed command; the executor makes a new instance for each run, then calls init and execute.
 */
public interface ICommand {

    void init(IBackupApp app);

    void execute(CommandResult result, String... args) throws Exception;
}
