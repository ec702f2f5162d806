package com.ixlatra.desktop.command;

import com.ixlatra.common.command.ICommand;

/**
 * A typed command that runs in the desktop (its app is null).
 */
public interface IDesktopCommand extends ICommand {
}
