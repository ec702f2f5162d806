/*
 * A command fills one CommandResult while it runs: success is only the absence of an error enum,
 * and a failed run may still carry a result value as detail. The CommandInfo supplies name, usage
 * and description on demand, and closeCommandUI is a flag kept for the caller, with no effect
 * inside this class.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.CPErrors;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * The outcome of one command run: the command and its arguments, the result value and, when it failed, the error.
 */
public class CommandResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CommandInfo info;

    private final String[] args;

    private Enum error;

    private Object result;

    private boolean closeCommandUI;

    public CommandResult(CommandInfo info, String[] args) {
        this.info = info;
        // A null argument array is swapped for an empty one, so args.length and getFlatArguments
        // never meet null.
        this.args = args != null ? args : new String[0];
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Enum getError() {
        return error;
    }

    public void setError(Enum error) {
        this.error = error;
    }

    public void setUsageError() {
        setError(CPErrors.Command.USAGE);
    }

    public void setSystemError() {
        setError(CPErrors.Global.SYSTEM);
    }

    /**
     * Sets the system error first and then the result, so the failure keeps a detail value that
     * toString prints after the error.
     */
    public void setSystemError(Object result) {
        setSystemError();
        setResult(result);
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public boolean isCloseCommandUI() {
        return closeCommandUI;
    }

    public void setCloseCommandUI(boolean closeCommandUI) {
        this.closeCommandUI = closeCommandUI;
    }

    public String getCommandName() {
        return info.getName();
    }

    public String[] getArguments() {
        return args;
    }

    public String getFlatArguments() {
        return LangUtils.toString(args, "", " ", "");
    }

    public String getCommandUsage() {
        return info.getUsage();
    }

    public String getCommandDescription() {
        return info.getDescription();
    }

    @Override
    public String toString() {
        // With name "version", no arguments and result "1.0" this gives "version = 1.0"; on
        // failure " ERROR " and the error follow, then " : " and the result only if one is set.
        return getCommandName() + (args.length > 0 ? " " + getFlatArguments() : "") + (isSuccess() ? " = " + result : " ERROR " + error
                + (result != null ? " : " + result : ""));
    }
}
