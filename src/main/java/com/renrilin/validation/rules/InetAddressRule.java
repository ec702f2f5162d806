package com.renrilin.validation.rules;

import com.renrilin.utils.LangUtils;

public class InetAddressRule {
	public static final String ALL_IPS = "0.0.0.0";
	public static final char SEP = ':';

	/**
	 * Gets an address value that has had spaces removed from the region before and after ':' if such exists.
	 */
	public static String getTrimmedHostPort(String address) {
		if (!LangUtils.hasValue(address)) {
			return address;
		}

		try {
			if (address.indexOf(SEP) < 0) {
				return address;
			}

			String[] split = address.split("[:]");
			// String.split drops trailing empty strings, so "host:" yields a single part and is
			// returned as is.
			if (split.length <= 1) {
				return address;
			}

			String host = split[0].replaceAll(" ", "");
			String port = split[1].replaceAll(" ", "");
			return host + SEP + port;
		} catch (Exception e) {
			e.printStackTrace();
			return address;
		}
	}

	public static boolean isValidAddress(String address) {
		return isValidAddress(address, true, false);
	}

	/**
	 * Checks whether an address in string form such as <p>"127.0.0.1:port"</p> has a valid host and port.
	 *
	 * @param portRequired specifies if the address parameter requires includes the ':port' substring
	 * @param allIpsAllowed Allow "0.0.0.0" as a hostAddress
	 */
	public static boolean isValidAddress(String address, boolean portRequired, boolean allIpsAllowed) {
		if (!LangUtils.hasValue(address)) {
			return false;
		}

		String host;
		int port;
		String[] split;

		if (address.indexOf(SEP) >= 0) {
			split = address.split("[:]");
			if (split.length <= 0) {
				return false;
			}

			// do we have a hostname value?
			if (!LangUtils.hasValue(split[0])) {
				return false;
			}
			host = split[0];

			if (split.length > 1) {
				// do we have a port value?
				if (!LangUtils.hasValue(split[1])) {
					return false;
				}

				try {
					port = Integer.parseInt(split[1]);
				} catch (NumberFormatException e) {
					port = -1;
				}

				if (port <= 0) {
					return false;
				}
			} else if (portRequired) {
				return false;
			}

			if (split.length > 2) {
				return false;
			}
		} else if (portRequired) {
			return false;
		} else {
			host = address;
		}

		if (!allIpsAllowed && (ALL_IPS.equals(host))) {
			return false;
		}

		return true;
	}
}
