/*
 * Makes JSON mappers that skip unknown properties instead of failing on them. Each call returns a
 * new mapper, so configuring one leaves the others unchanged.
 */
package com.renrilin.rest.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapper of the REST clients: unknown properties are ignored. Each call gives a new mapper, so a caller
 * may register its own modules on it.
 */
public final class JacksonUtil {

	private JacksonUtil() {
	}

	public static ObjectMapper getJsonMapper() {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
}
