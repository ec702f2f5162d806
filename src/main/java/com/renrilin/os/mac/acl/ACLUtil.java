/*
 * A stateless singleton. Each call fetches the C library from MacMetadataLibraryLoader and looks
 * up the acl functions by name. Every native ACL or text buffer it obtains is released with
 * acl_free in a finally block, even when a later step fails.
 */
package com.renrilin.os.mac.acl;

import com.renrilin.jna.mac.MacMetadataLibraryLoader;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.io.IOException;

/**
 * The extended (NFSv4-style) access control list of a macOS file, in the text form of acl_to_text, through the C
 * library's acl calls on the file itself (a link is not followed).
 */
public final class ACLUtil {

	/** ACL_TYPE_EXTENDED in sys/acl.h. */
	private static final int ACL_TYPE_EXTENDED = 0x00000100;

	private static final ACLUtil INSTANCE = new ACLUtil();

	public static ACLUtil getInstance() {
		return INSTANCE;
	}

	private ACLUtil() {
	}

	/** The file's ACL as text; null when it has none (or off macOS). */
	public String getAcl(String path) {
		NativeLibrary libc = MacMetadataLibraryLoader.INSTANCE.getLibrary();
		if (libc == null) {
			return null;
		}
		// A null result means the file has no extended ACL or the call failed; both are read as no
		// ACL.
		Pointer acl = (Pointer) libc.getFunction("acl_get_link_np").invoke(Pointer.class, new Object[] { path, ACL_TYPE_EXTENDED });
		if (acl == null) {
			return null;
		}
		try {
			// Passing null for the length pointer asks for the text only.
			Pointer text = (Pointer) libc.getFunction("acl_to_text").invoke(Pointer.class, new Object[] { acl, null });
			if (text == null) {
				return null;
			}
			try {
				// The string is copied into Java before the inner finally frees the native text.
				// The outer finally then frees the ACL, so the text is released first.
				return text.getString(0);
			} finally {
				libc.getFunction("acl_free").invokeInt(new Object[] { text });
			}
		} finally {
			libc.getFunction("acl_free").invokeInt(new Object[] { acl });
		}
	}

	/** Sets the file's ACL from its text form. */
	public void setAcl(String path, String aclText) throws IOException {
		NativeLibrary libc = MacMetadataLibraryLoader.INSTANCE.getLibrary();
		if (libc == null) {
			throw new IOException("No macOS C library to set the ACL of " + path);
		}
		// Unparsable text gives a null ACL and an IOException. A non-zero return from
		// acl_set_link_np also throws. The parsed ACL is freed either way.
		Pointer acl = (Pointer) libc.getFunction("acl_from_text").invoke(Pointer.class, new Object[] { aclText });
		if (acl == null) {
			throw new IOException("Bad ACL text for " + path + ": " + aclText);
		}
		try {
			if (libc.getFunction("acl_set_link_np").invokeInt(new Object[] { path, ACL_TYPE_EXTENDED, acl }) != 0) {
				throw new IOException("acl_set_link_np failed on " + path);
			}
		} finally {
			libc.getFunction("acl_free").invokeInt(new Object[] { acl });
		}
	}
}
