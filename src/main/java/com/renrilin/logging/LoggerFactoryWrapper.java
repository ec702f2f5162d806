/*
 * Default methods forward each call unchanged to the matching static method of LoggerFactory, so
 * an implementing class can obtain loggers, redirect standard output and error, and reach the
 * custom loggers without naming the factory itself.
 */
package com.renrilin.logging;

import java.util.function.Supplier;

public interface LoggerFactoryWrapper {
	default Logger getLogger(Class<?> clazz) {
		return LoggerFactory.getLogger(clazz);
	}

	default Logger getLogger(Class<?> clazz, String logPrefix) {
		return LoggerFactory.getLogger(clazz, logPrefix);
	}

	default Logger getLogger(Class<?> clazz, String logPrefix, String logSuffix) {
		return LoggerFactory.getLogger(clazz, logPrefix, logSuffix);
	}

	default Logger getLogger(Class<?> clazz, Supplier<String> logPrefix, Supplier<String> logSuffix) {
		return LoggerFactory.getLogger(clazz, logPrefix, logSuffix);
	}

	default void redirectStandardOutAndError() {
		LoggerFactory.redirectStandardOutAndError();
	}

	default LoggerFactory.CustomLoggers getCustomLogger() {
		return LoggerFactory.getCustomLogger();
	}
}
