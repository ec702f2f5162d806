/*
 * Handles a service command that reads or changes two JVM settings, the maximum heap size and the
 * prefer-IPv4 flag, and can then restart the service. execute takes the subcommand from the first
 * argument and an optional value from the second, and dispatches to mx or ip4. It stores the
 * returned text in the CommandResult. Failures become either a usage exception or an error code on
 * the result, and a requested restart runs only after a subcommand has succeeded.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.app.ServiceRestartApiCmd;
import com.renrilin.service.dscp.PreferIP4GetApiCmd;
import com.renrilin.service.dscp.PreferIP4UpdateApiCmd;
import com.renrilin.service.maxheapmemory.MaxHeapMemoryGetApiCmd;
import com.renrilin.service.maxheapmemory.MaxHeapMemoryUpdateApiCmd;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class JavaCommand extends AServiceCommand {

    private static final Logger log = LoggerFactory.getLogger(JavaCommand.class);

    private interface Option {
        String MX = "mx";
        String IP4 = "ip4";
        String RESTART = "restart";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // The subcommand is required and the value is optional; a missing or blank value turns mx
        // and ip4 into read-only queries.
        String command = getArgument(0, true, args);
        String value = getArgument(1, false, args);
        try {
            final String resultString;
            if (Objects.equals(command, Option.MX)) {
                resultString = mx(value);
            } else if (Objects.equals(command, Option.IP4)) {
                resultString = ip4(value);
            } else {
                throw new CommandUsageException("Invalid subcommand");
            }
            result.setResult(resultString);
        } catch (CommandUsageException e) {
            // Usage errors, including the invalid-subcommand one above, are rethrown unchanged, so
            // the Throwable branch does not turn them into a system error.
            throw e;
        } catch (CommandException e) {
            // Only the heap-size invalid-value error becomes a usage exception; every other
            // CommandException is reported as its own error code on the result.
            if (e.getError() == MaxHeapMemoryUpdateApiCmd.Error.INVALID_VALUE) {
                log.warn("Unable to run java command (subcommand={}, value={}), invalid value.", command, value);
                throw new CommandUsageException("Invalid value used.");
            } else {
                log.warn("Unable to run java command (subcommand={}, value={})", command, value, e);
                result.setError(e.getError());
                return;
            }
        } catch (Throwable e) {
            log.warn("Unable to run java command (subcommand={}, value={})", command, value, e);
            result.setError(CPErrors.Global.SYSTEM);
            return;
        }

        // Reached only on success, because every failure branch above throws or returns, so a
        // failed change never triggers a restart.
        boolean restart = isOption(Option.RESTART, args);
        if (restart) {
            runtime.run(new ServiceRestartApiCmd());
        }
    }
    
    private String mx(String value) {
        log.info("Running java command, subcommand=mx, value={}", value);
        Optional<String> maxHeapMemory;
        if (StringUtils.isNotBlank(value)) {
            maxHeapMemory = runtime.run(new MaxHeapMemoryUpdateApiCmd(value));
        } else {
            maxHeapMemory = runtime.run(new MaxHeapMemoryGetApiCmd());
        }
        // An empty Optional from either call is shown as the text "none".
        return maxHeapMemory.orElse("none");
    }

    private String ip4(String value) {
        log.info("Running java command, subcommand=ip4, value={}", value);
        if (StringUtils.isNotBlank(value)) {
            // Boolean.parseBoolean yields true only for "true" in any letter case, so a value like
            // "yes" or "1" sets the flag to false.
            runtime.run(new PreferIP4UpdateApiCmd(Boolean.parseBoolean(value)));
        }
        // The flag is read back after any update, so the reply shows the stored value.
        Boolean preferIP4 = runtime.run(new PreferIP4GetApiCmd());
        return preferIP4.toString();
    }
    
}
