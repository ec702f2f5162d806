/*
 * Sends HTTP requests to one server. A Builder fixes the url prefix and the timeout, get(uri)
 * makes a Request tied to that requester, header and basicAuth collect headers on it, and execute
 * opens the connection, reads the whole body and returns it with the status. Anything that fails
 * before a status arrives becomes RequestFailedException, while every status that does arrive,
 * error statuses included, comes back as a response.
 */
package com.renrilin.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A REST client for one server: each request's uri is appended to the url prefix. A request that
 * cannot reach the server (refused, timed out, unknown host) throws {@link RequestFailedException};
 * any HTTP answer, whatever its status, is returned as a {@link RestHttpResponse}.
 */
public class RestRequester {

	private final String urlPrefix;
	private final int timeoutMillis;

	private RestRequester(String urlPrefix, int timeoutMillis) {
		this.urlPrefix = urlPrefix;
		this.timeoutMillis = timeoutMillis;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public Request get(String uri) {
		return new Request("GET", uri);
	}

	public static class Builder {
		private String urlPrefix = "";
		/**
		 * Final and with no setter, so every requester waits 30000 ms both to connect and to read.
		 */
		private final int timeoutMillis = 30000;

		public Builder urlPrefix(String urlPrefix) {
			this.urlPrefix = urlPrefix;
			return this;
		}

		public RestRequester build() {
			return new RestRequester(urlPrefix, timeoutMillis);
		}
	}

	/**
	 * An inner (non-static) class, so that execute reads the enclosing requester's urlPrefix and
	 * timeoutMillis.
	 */
	public class Request {
		private final String method;
		private final String uri;
		/**
		 * Keeps insertion order, and putting a name again replaces its earlier value, so a later
		 * basicAuth overrides an Authorization header set before it.
		 */
		private final Map<String, String> headers = new LinkedHashMap<>();

		private Request(String method, String uri) {
			this.method = method;
			this.uri = uri;
		}

		public Request header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public Request basicAuth(String userName, String password) {
			// User "a" and password "b" join as "a:b", which encodes to "YTpi", so the header
			// value is "Basic YTpi".
			String token = Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
			return header("Authorization", "Basic " + token);
		}

		public RestHttpResponse execute() throws IOException {
			String url = urlPrefix + uri;
			HttpURLConnection conn;
			int status;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(timeoutMillis);
				conn.setReadTimeout(timeoutMillis);
				conn.setRequestMethod(method);
				headers.forEach(conn::setRequestProperty);
				// getResponseCode sends the request and waits for the status line. Every
				// IOException up to this point, timeouts included, is wrapped so that callers can
				// tell an unreachable server from an HTTP error.
				status = conn.getResponseCode();
			} catch (IOException e) {
				throw new RequestFailedException(method + " " + url + " failed: " + e, e);
			}
			// For statuses of 400 and up the body is on the error stream, which is null when the
			// server sent none, and the body is then empty. Only this read can still throw a plain
			// IOException.
			try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if (in != null) {
					in.transferTo(body);
				}
				return new RestHttpResponse(url, status, body.toByteArray());
			} finally {
				// Releases the connection whether or not the body was read.
				conn.disconnect();
			}
		}
	}

	/**
	 * The server could not be reached or did not answer.
	 */
	public static class RequestFailedException extends IOException {
		private static final long serialVersionUID = 1L;

		public RequestFailedException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
