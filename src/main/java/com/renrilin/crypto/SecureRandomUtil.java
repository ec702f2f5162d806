package com.renrilin.crypto;

import java.security.SecureRandom;

/**
 * Hands out secure random generators (a new one, self-seeded, each call).
 */
public final class SecureRandomUtil {

	private SecureRandomUtil() {
	}

	public static SecureRandom getNewInstance() {
		return new SecureRandom();
	}
}
