/*
 * A checked exception that carries the name of a changed setting. The name is also its message, so
 * logging the exception shows which setting changed.
 */
package com.ixlatra.desktop.task.settings;

/**
 * Thrown within a settings tab's isModified at the first setting found changed; its name says which (for the log).
 */
public class SettingModifiedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String name;

	public SettingModifiedException(String name) {
		super(name);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
