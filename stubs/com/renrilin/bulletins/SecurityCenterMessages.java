package com.renrilin.bulletins;

import com.renrilin.domain.primitives.bulletins.Bulletin;

/*
 * Stand-in for the company's security-center client library (not published anywhere): the data
 * ingest service's own refusals: the client's data is invalid (422), the event was sent before
 * (409), the request is malformed (400).
 */
public final class SecurityCenterMessages {

	private SecurityCenterMessages() {
	}

	public static class InvalidClientData extends Bulletin {
		public InvalidClientData(String detail) {
			super(detail);
		}
	}

	public static class EventAlreadySent extends Bulletin {
		public EventAlreadySent(String detail) {
			super(detail);
		}
	}

	public static class BadRequest extends Bulletin {
		public BadRequest(String detail) {
			super(detail);
		}
	}
}
