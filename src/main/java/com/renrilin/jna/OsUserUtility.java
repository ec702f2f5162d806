/*
 * Turns a Windows security identifier into an account name through JNA's advapi32 helpers.
 */
package com.renrilin.jna;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;

/**
 * The operating system's users as JNA sees them (Windows only): a security identifier's account.
 */
public class OsUserUtility {

	/**
	 * The account that the SID names as "DOMAIN\\user" (just "user" when it has no domain); the SID's string form when
	 * Windows knows no such account.
	 */
	public String resolveDomainUserFromSid(WinNT.PSID sid) {
		try {
			Advapi32Util.Account account = Advapi32Util.getAccountBySid(sid);
			// E.g. domain "CORP" and name "joe" give "CORP\joe"; the Java literal "\\" is one
			// backslash.
			return account.domain == null || account.domain.isEmpty() ? account.name : account.domain + "\\" + account.name;
		} catch (Win32Exception e) {
			return sid.getSidString();
		}
	}
}
