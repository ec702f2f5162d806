/*
 * Holds a command's name, aliases, visibility, implementing class or class name, usage and
 * description. These are read from the annotations on a static String field, or it is a bare
 * placeholder built from an unknown name.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CommandInfo implements Serializable {

    private static final long serialVersionUID = -5134178814988794473L;

    private String name;

    private String description;

    private String usage;

    private boolean visible;

    private Class cls;

    private String impl;

    private String[] aliases;

    /**
     * Placeholder for an unrecognised name: not visible, no aliases, and no class or class name.
     */
    public CommandInfo(String name) {
        this.name = name;
        visible = false;
        aliases = new String[0];
    }

    public CommandInfo(final Field f) {
        // all fields must be String constants that serve as the command name
        try {
            // Reads the static value. An instance field, or a value that is not a String, throws
            // here, wrapped as RuntimeException.
            this.name = (String) f.get(null);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        // If both annotations are present, @Command wins. It supplies a class, and impl is derived
        // from that class's name.
        if (f.isAnnotationPresent(Command.class)) {
            final Command cmd = f.getAnnotation(Command.class);
            this.visible = cmd.visible();
            this.aliases = cmd.aliases();
            this.cls = cmd.cls();
            impl = cls.getName();
        } else {
            final RemoteCommand rcmd = f.getAnnotation(RemoteCommand.class);
            this.visible = rcmd.visible();
            this.aliases = rcmd.aliases();
            // A remote command has no class object, only a name loaded later by the executor.
            this.cls = null;
            this.impl = rcmd.impl();
        }

        // optional usage and description

        CommandUsage usage = f.getAnnotation(CommandUsage.class);
        if (usage != null) {
            this.usage = usage.value();
        } else {
            // Without a usage annotation, the usage text falls back to the bare command name.
            this.usage = this.name;
        }

        CommandDescription desc = f.getAnnotation(CommandDescription.class);
        // The description stays null when the annotation is absent.
        if (desc != null) {
            this.description = desc.value();
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getUsage() {
        return usage;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getImpl() {
        return impl;
    }

    public String[] getAliases() {
        return aliases;
    }

    public Class getCls() {
        return cls;
    }

    /**
     * Returns the name, which is what the executor's log lines print for a command.
     */
    public String toString() {
        return getName();
    }
}
