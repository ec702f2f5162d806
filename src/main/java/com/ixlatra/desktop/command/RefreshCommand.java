/*
 * Forces a refresh of one desktop model by calling notifyUpdate on it, picked by the first
 * argument. 'computer', 'user', 'stats' and 'set' need a numeric id as the second argument, while
 * 'config', 'license', 'system', 'computers', 'users' and 'social' need none. Matching ignores
 * case, and an unmatched keyword or a missing model does nothing.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.ComputerModel;
import com.ixlatra.desktop.model.Model;
import com.ixlatra.desktop.model.UserModel;

import java.util.logging.Logger;

public class RefreshCommand implements IDesktopCommand {

    private static final Logger log = Logger.getLogger(RefreshCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Set before any check, so every outcome asks to close the UI. The dialog's processResults
        // only closes when no result failed, so a usage error is still displayed.
        result.setCloseCommandUI(true);

        // No arguments at all is a usage error, which the dialog renders as usage text.
        if (args.length < 1) {
            result.setUsageError();
            return;
        }

        AppModel appModel = AppModel.getInstance();
        // A keyword that needs an id falls through the remaining branches when the id is missing,
        // e.g. 'computer' alone matches nothing and refreshes nothing.
        if (args[0].equalsIgnoreCase("computer") && args.length > 1) {
            long guid = getId(args[1]);
            ComputerModel model = appModel.getSocial().getComputers().getComputer(guid);
            notify(model);
        } else if (args[0].equalsIgnoreCase("user") && args.length > 1) {
            long id = getId(args[1]);
            // The id is first tried as a user id, narrowed to int; failing that, it is taken as a
            // computer guid and that computer's user is refreshed. E.g. 'user 42' refreshes user
            // 42 if it exists, otherwise the owner of computer 42.
            UserModel user = appModel.getSocial().getUsers().getUser((int) id);
            if (user == null) {
                ComputerModel computer = appModel.getSocial().getComputers().getComputer(id);
                if (computer != null) {
                    user = appModel.getSocial().getUsers().getUser(computer.getUserId());
                }
            }
            notify(user);
        } else if (args[0].equalsIgnoreCase("config")) {
            notify(appModel.getConfigModel());
        } else if (args[0].equalsIgnoreCase("stats") && args.length > 1) {
            long guid = getId(args[1]);
            // Both the source and target statistics for the guid are refreshed, each only if it
            // exists.
            BackupStatsModel sourceStats = appModel.getBackupStats().getSourceBackupStats(guid);
            notify(sourceStats);
            BackupStatsModel targetStats = appModel.getBackupStats().getTargetBackupStats(guid);
            notify(targetStats);
        } else if (args[0].equalsIgnoreCase("license")) {
            notify(appModel.getLicenseModel());
        } else if (args[0].equalsIgnoreCase("system")) {
            notify(appModel.getSystem());
        } else if (args[0].equalsIgnoreCase("computers")) {
            notify(appModel.getSocial().getComputers());
        } else if (args[0].equalsIgnoreCase("users")) {
            notify(appModel.getSocial().getUsers());
        } else if (args[0].equalsIgnoreCase("social")) {
            notify(appModel.getSocial());
        } else if (args[0].equalsIgnoreCase("set") && args.length > 1) {
            long id = getId(args[1]);
            notify(appModel.getConfigModel().getBackupSet(id));
        }
    }

    /**
     * Rethrows a parse failure as CommandUsageException, e.g. for 'set abc'.
     */
    private static long getId(String arg) throws CommandUsageException {
        try {
            long id = Long.parseLong(arg);
            return id;
        } catch (NumberFormatException e) {
            throw new CommandUsageException();
        }
    }

    @SuppressWarnings("boxing")
    private static void notify(Model model) {
        // Null models are skipped, so an unknown id refreshes nothing and sets no error on the
        // result.
        if (model != null) {
            model.notifyUpdate();
            log.info("REFRESH " + model);
        }
    }

    @Override
    public void init(IBackupApp app) {
    }
}
