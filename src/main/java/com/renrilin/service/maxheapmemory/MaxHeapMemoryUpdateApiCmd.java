/*
 * Checks and saves a max heap size, then returns the trimmed value it stored.
 */
package com.renrilin.service.maxheapmemory;

import com.ixlatra.service.IServiceConfig;
import com.renrilin.core.CommandException;
import com.renrilin.service.ApiClientCmd;

import java.util.Optional;
import java.util.regex.Pattern;

import javax.inject.Inject;

/**
 * Configures the max heap of the service, a JVM size such as 1024m or 2g, and saves the config; the
 * MaxHeapMemoryService then carries it into the launch script.
 */
public class MaxHeapMemoryUpdateApiCmd extends ApiClientCmd<Optional<String>> {

	public enum Error {
		INVALID_VALUE
	}

	/**
	 * A positive whole number with no leading zero and an optional k, m or g suffix in either
	 * case. "512", "1024m" and "2G" match, while "0", "0512", "1.5g" and "2gb" do not.
	 */
	private static final Pattern JVM_SIZE = Pattern.compile("[1-9][0-9]*[kKmMgG]?");

	@Inject private IServiceConfig serviceConfig;

	private final String value;

	public MaxHeapMemoryUpdateApiCmd(String value) {
		this.value = value;
	}

	@Override
	public Optional<String> exec() {
		// Null and blank values become "", which the pattern rejects; " 2g " is saved as "2g".
		String size = value == null ? "" : value.trim();
		if (!JVM_SIZE.matcher(size).matches()) {
			throw new CommandException(Error.INVALID_VALUE, "Not a JVM heap size: " + value);
		}
		serviceConfig.getConfig().javaMemoryHeapMax.setValue(size);
		serviceConfig.getConfig().save();
		return Optional.of(size);
	}
}
