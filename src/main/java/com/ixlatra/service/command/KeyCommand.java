/*
 * Runs the key subcommand named by the first argument against the current computer's key state.
 * Show is the default and returns the current data key in the result. Export writes that key's
 * encoded text to a file. Create, generate, import and private each pick a new key type and its
 * key or password, then reach one shared step that sends them to the CPC peer. A missing second
 * argument or an unknown word ends in a usage error, and failed file work ends in a system error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ComputerUniqueId;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.io.FileUtility;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * key show - displays the current security key. 
 */
public class KeyCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(KeyCommand.class.getName());

    public interface KeyParams {
        String CREATE = "create";
        String GENERATE = "generate";
        String IMPORT = "import";
        String EXPORT = "export";
        String SHOW = "show";
        String PRIVATE = "private";
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        ComputerUniqueId guid = app.getComputerUniqueId();
        // With no arguments the command behaves as show, so a bare call returns the current key.
        String param = (args.length > 0) ? args[0] : KeyParams.SHOW;
        SecurityKeyType dataKeyType = null;
        DataKey customDataKey = null;
        String secureDataKeyPassword = null;

        if (param.equalsIgnoreCase(KeyParams.SHOW)) {
            dataKeyType = guid.getSecurityKeyType();
            DataKey dataKey = guid.getDataKey();
            log.info("SecurityKey (" + dataKeyType.name() + ") is " + dataKey);
            result.setResult(dataKey);
            return;
        } else if (param.equalsIgnoreCase(KeyParams.CREATE) && args.length > 1) {
            dataKeyType = SecurityKeyType.CustomKey;
            // Create needs a second argument, which becomes the key text; without it the chain
            // falls through to the usage error.
            customDataKey = new DataKey(args[1]);
        } else if (param.equalsIgnoreCase(KeyParams.GENERATE)) {
            dataKeyType = SecurityKeyType.CustomKey;
            customDataKey = new DataKey();
        } else if (param.equalsIgnoreCase(KeyParams.IMPORT) && args.length > 1) {
            try {
                byte[] bytes = FileUtility.readBytes(args[1]);
                // An empty or unreadable file sets a system error, and nothing is sent.
                if (bytes == null || bytes.length <= 0) {
                    result.setSystemError();
                    return;
                }
                dataKeyType = SecurityKeyType.CustomKey;
                // The file's bytes are decoded as text with the platform default charset.
                customDataKey = new DataKey(new String(bytes));
            } catch (Throwable e) {
                log.log(Level.WARNING, "Unable to import key from " + args[1] + ", " + e.getMessage(), e);
                result.setSystemError();
                return;
            }
        } else if (param.equalsIgnoreCase(KeyParams.EXPORT) && args.length > 1) {
            DataKey dataKey = guid.getDataKey();
            // Export writes only when a data key is set, and otherwise reports a system error;
            // either way it returns without sending anything.
            if (guid.isDataKey()) {
                try {
                    FileUtility.writeBytes(args[1], dataKey.encode().getBytes());
                } catch (Throwable e) {
                    log.log(Level.WARNING, "Unable to export key to " + args[1] + ", " + e.getMessage(), e);
                    result.setSystemError();
                    return;
                }
            } else {
                result.setSystemError();
            }
            return;
        } else if (param.equalsIgnoreCase(KeyParams.PRIVATE) && args.length > 1) {
            dataKeyType = SecurityKeyType.PrivatePassword;
            // Private sends a password instead of a key, so the custom key stays null.
            secureDataKeyPassword = args[1];
        } else {
            result.setUsageError();
            return;
        }

        if (dataKeyType != null) {
            log.info("Send SecurityKeyType to CPC, type=" + dataKeyType.name() + ", newKey=" + customDataKey);
            app.getPeer().sendSecurityKeyType(dataKeyType, secureDataKeyPassword, customDataKey, null);
        } else {
            result.setUsageError();
        }
    }

}
