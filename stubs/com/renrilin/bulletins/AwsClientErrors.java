package com.renrilin.bulletins;

import com.renrilin.domain.primitives.bulletins.Bulletin;

/*
 * Stand-in for the company's AWS client library (not published anywhere): what went wrong on a call
 * to an AWS-hosted service: it answered with an HTTP error, or it could not be reached.
 */
public final class AwsClientErrors {

	private AwsClientErrors() {
	}

	public static class HttpServiceError extends Bulletin {
		private final int statusCode;

		public HttpServiceError(int statusCode, String body) {
			super("status=" + statusCode + " " + body);
			this.statusCode = statusCode;
		}

		public int statusCode() {
			return statusCode;
		}
	}

	public static class TransportError extends Bulletin {
		public TransportError(String detail) {
			super(detail);
		}
	}
}
