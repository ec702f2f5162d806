/*
 * Gives the service's commands the running service and its client runtime, both cached once by
 * init. Adds helpers that read positional arguments and options without regard to case. Subclasses
 * use app in execute, so init must have run first.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.ACommonCommand;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.service.CPService;
import com.renrilin.service.IClientRuntime;

/**
 * Base of the service's commands: they run against the service itself.
 */
public abstract class AServiceCommand extends ACommonCommand {

    protected CPService app;

    /** Runs the API commands of the service's runtime. */
    protected IClientRuntime runtime;

    @Override
    public void init(IBackupApp app) {
        super.init(app);
        // The cast throws ClassCastException when the app is not a CPService, so these commands
        // run only inside the service.
        this.app = (CPService) app;
        // Read once here; a later change of the service's runtime is not seen by the command.
        this.runtime = this.app.getRuntime();
    }

    /**
     * The argument at the index; null when it is missing and not required.
     */
    protected String getArgument(int index, boolean required, String... args) throws CommandUsageException {
        // With args ["a","b"], index 1 gives "b"; index 2 gives null, or, when required, throws
        // "Missing argument 3", the count being 1-based.
        if (args.length > index) {
            return args[index];
        }
        if (required) {
            throw new CommandUsageException("Missing argument " + (index + 1));
        }
        return null;
    }

    /**
     * True when one of the arguments is the option.
     */
    protected boolean isOption(String option, String... args) {
        // Matches at any position and ignores case: "-V" finds "-v" among all arguments.
        for (String arg : args) {
            if (option.equalsIgnoreCase(arg)) {
                return true;
            }
        }
        return false;
    }
}
