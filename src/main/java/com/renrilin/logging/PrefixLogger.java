package com.renrilin.logging;

/**
 * Logger that puts one fixed string in front of every message. The prefix is set at construction
 * and never changes.
 */
public class PrefixLogger extends Logger {
	private final String logPrefix;

	private PrefixLogger(Class<?> clazz, String logPrefix) {
		super(clazz);
		this.logPrefix = logPrefix;
	}

	private PrefixLogger(String name, String logPrefix) {
		super(name);
		this.logPrefix = logPrefix;
	}

	/**
	 * @param clazz   the name will be used in the log output.
	 * @param logPrefix a prefix to print with every log message.
	 * @return a new logger with the given name.
	 */
	public static PrefixLogger getLogger(Class<?> clazz, String logPrefix) {
		return new PrefixLogger(clazz, logPrefix);
	}

	/**
	 * @param name    the name will be used in the log output.
	 * @param logPrefix a prefix to print with every log message.
	 * @return a new logger with the given name.
	 */
	public static PrefixLogger getLogger(String name, String logPrefix) {
		return new PrefixLogger(name, logPrefix);
	}

	/**
	 * Preprocess the message by prepending the prefix to the message and then have
	 * the super call proceed.
	 */
	@Override
	protected String buildMessage(boolean escapeNewlines, String message, Object... objects) {
		// A null prefix is concatenated as the text "null". For example, prefix "job1: " and
		// message "done" reach super as "job1: done".
		return super.buildMessage(escapeNewlines, logPrefix + message, objects);
	}
}
