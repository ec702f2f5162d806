/*
 * Holds a list of CommandResult values next to the base response's errors; getFirstError reads
 * those errors, not the results, so one reply can carry results and errors together.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to a CommandMessage sent as a request: the result of each command that ran.
 */
public class CommandResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -1733952467071204337L;

    /**
     * Starts as an empty list, so the no-argument form never returns null, though the other
     * constructor and fromObject can replace it with whatever they are given.
     */
    private List<CommandResult> results = new ArrayList<CommandResult>();

    public CommandResponseMessage() {
    }

    public CommandResponseMessage(List<CommandResult> results) {
        this.results = results;
    }

    public List<CommandResult> getResults() {
        return this.results;
    }

    /**
     * The first error, or null when the commands ran.
     */
    public CPErrors.Error getFirstError() {
        List<CPErrors.Error> errors = getErrors();
        return errors.isEmpty() ? null : errors.get(0);
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        this.results = ((CommandResponseMessage) o).results;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
