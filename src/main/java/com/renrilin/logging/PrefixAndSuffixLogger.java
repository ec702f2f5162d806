package com.renrilin.logging;

import java.util.function.Supplier;

public class PrefixAndSuffixLogger extends Logger {
	private final Supplier<String> logPrefix;
	private final Supplier<String> logSuffix;

	private PrefixAndSuffixLogger(Class<?> clazz, String logPrefix, String logSuffix) {
		super(clazz);
		// Wraps the fixed strings in constant suppliers so buildMessage treats both constructors
		// the same way.
		this.logPrefix = () -> logPrefix;
		this.logSuffix = () -> logSuffix;
	}

	private PrefixAndSuffixLogger(Class<?> clazz, Supplier<String> logPrefix, Supplier<String> logSuffix) {
		super(clazz);
		this.logPrefix = logPrefix;
		this.logSuffix = logSuffix;
	}

	/**
	 * @param clazz   the name will be used in the log output.
	 * @param logPrefix a prefix to print with every log message.
	 * @param logSuffix a suffix to print with every log message.
	 * @return a new logger with the given name.
	 */
	public static PrefixAndSuffixLogger getLogger(Class<?> clazz, String logPrefix, String logSuffix) {
		return new PrefixAndSuffixLogger(clazz, logPrefix, logSuffix);
	}

	/**
	 * @param clazz   the name will be used in the log output.
	 * @param logPrefix a prefix to print with every log message.
	 * @param logSuffix a suffix to print with every log message.
	 * @return a new logger with the given name.
	 */
	public static PrefixAndSuffixLogger getLogger(Class<?> clazz, Supplier<String> logPrefix, Supplier<String> logSuffix) {
		return new PrefixAndSuffixLogger(clazz, logPrefix, logSuffix);
	}

	/**
	 * Preprocess the message by prepending the prefix and appending the suffix
	 * to the message and then have the super call proceed.
	 *
	 * @param escapeNewlines passed through to the super call
	 * @param message   Message to be logged.
	 * @param objects   Format arguments.
	 * @return a formatted message string.
	 */
	@Override
	protected String buildMessage(boolean escapeNewlines, String message, Object... objects) {
		// The suppliers are called again for every message built, so a changing value shows per
		// message. A null result is concatenated as the text "null". For example, prefix "[a] ",
		// message "x" and suffix " !" reach super as "[a] x !".
		return super.buildMessage(escapeNewlines, logPrefix.get() + message + logSuffix.get(), objects);
	}
}
