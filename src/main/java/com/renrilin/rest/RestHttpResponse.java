/*
 * Holds the URL, status and raw body of one answer; the constructor is package-private. One shared
 * ObjectMapper, set to skip JSON properties that the target type lacks, reads bodies into objects.
 */
package com.renrilin.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The status and body of an answer to a {@link RestRequester} request; a JSON body is read into a type with Jackson.
 */
public class RestHttpResponse {

	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final String url;
	private final int status;
	private final byte[] body;

	RestHttpResponse(String url, int status, byte[] body) {
		this.url = url;
		this.status = status;
		this.body = body;
	}

	/**
	 * @throws IOException unless the status is 2xx
	 */
	public void assertOK() throws IOException {
		// Example: 204 passes, while 301 and 404 throw; the message includes the body decoded as
		// UTF-8.
		if (status < 200 || status > 299) {
			throw new IOException("HTTP " + status + " from " + url + ": " + new String(body, StandardCharsets.UTF_8));
		}
	}

	public <T> T getBody(Class<T> type) throws IOException {
		// Jackson's readValue throws an IOException subclass when the body is not valid JSON for
		// the type.
		return mapper.readValue(body, type);
	}
}
