/*
 * Parses a subcommand and edits the config's backup-set map in place. show only reads, while
 * create, update and delete all end in one save of the config followed by a config push to the
 * authority. Every usage problem throws before that point, so nothing is saved or sent for it.
 * Updates go through reflection on the public config-item fields of BackupSetConfig.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.CommandUsageException;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.config.ConfigItem;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;

/**
 * backup.set (set): the backup sets of the config, changed as the desktop's backup settings change them; a change is
 * saved and sent to the authority as the desktop's config update is, and the backup takes it from the config.
 * create name: a new set (with the default set's excludes), the result its id; show [id]: the set, or all of them;
 * update id name=value: one plain value of the set (name, priority, scanTime, watchFiles...); delete id: the set,
 * never the default one (the desktop offers no delete for it). An unknown id gives INVALID_COMPUTER.
 */
public class BackupSetCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // The subcommand is required; with no arguments execute throws CommandUsageException
        // "Missing argument 1".
        final String sub = getArgument(0, true, args);
        final BackupSetsConfigMap sets = app.getConfig().serviceBackup.backup.backupSets;
        if ("show".equalsIgnoreCase(sub)) {
            // The id is parsed as a Long, so a non-number throws NumberFormatException; show
            // returns before the save and changes nothing.
            result.setResult(args.length > 1 ? sets.get(Long.valueOf(args[1])) : sets.values());
            return;
        }
        if ("create".equalsIgnoreCase(sub)) {
            // Called only to throw when no name is given; the name itself comes from the join
            // below.
            getArgument(1, true, args);
            // The name is every argument after "create", joined with spaces: "create My Photos"
            // makes a set named "My Photos".
            result.setResult(sets.addNewBackupSet(String.join(" ", Arrays.copyOfRange(args, 1, args.length))).getId());
        } else if (!("update".equalsIgnoreCase(sub) || "delete".equalsIgnoreCase(sub))) {
            throw new CommandUsageException("Unknown backup set command " + sub);
        } else {
            final BackupSetConfig set = sets.get(Long.valueOf(getArgument(1, true, args)));
            if (set == null) {
                result.setError(CPErrors.Command.INVALID_COMPUTER);
                return;
            } else if ("update".equalsIgnoreCase(sub)) {
                // Only the third argument is read, so a value with spaces must arrive as a single
                // argument.
                update(set, getArgument(2, true, args));
            } else if (set.isDefault()) {
                throw new CommandUsageException("The default backup set stays");
            } else {
                sets.remove(set.getId());
            }
        }
        // Reached only after a change; the config is saved locally first, then sent.
        app.saveConfig();
        app.getPeer().sendCPCStoreConfig();
    }

    /**
     * Sets the set's config item of that name to the value, read as the item's type (text, or a type with
     * valueOf(String): numbers, flags, enums); any other name or type is a usage error.
     */
    private static void update(BackupSetConfig set, String nameValue) throws CommandUsageException {
        // Without '=' this is -1, so the field name below becomes "", which no field matches,
        // giving a usage error, and the text becomes the whole argument.
        final int eq = nameValue.indexOf('=');
        try {
            // getField finds only public fields, inherited ones included.
            final Field f = BackupSetConfig.class.getField(nameValue.substring(0, Math.max(eq, 0)));
            // The item's type is the field's generic parameter: a field of type
            // ConfigItem<Integer> given "x=5" is set through Integer.valueOf("5").
            final Class<?> type = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            final String text = nameValue.substring(eq + 1);
            ((ConfigItem<Object>) f.get(set)).setValue(type == String.class ? text : type.getMethod("valueOf", String.class).invoke(null, text));
        } catch (ReflectiveOperationException | ClassCastException | IllegalArgumentException e) {
            throw new CommandUsageException("Unable to set " + nameValue + ", " + e);
        }
    }
}
