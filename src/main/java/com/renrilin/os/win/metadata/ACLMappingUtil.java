/*
 * Translates the raw parts of a Windows ACE into java.nio ACL types, with one static method each
 * for the type, the inheritance flags and the access mask. It also provides a principal that holds
 * the resolved account name. Each call builds a new EnumSet.
 */
package com.renrilin.os.win.metadata;

import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.Set;

/**
 * Maps a Windows ACE (type, flags, access mask) to the java.nio.file.attribute ACL entry parts, bit for bit as the
 * JDK's own Windows ACL view does.
 */
final class ACLMappingUtil {

	/**
	 * The two arrays are parallel, with MASK_BITS[i] mapping to MASK_PERMS[i], so they must keep
	 * the same length and order.
	 */
	private static final int[] MASK_BITS = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x10000, 0x20000, 0x40000, 0x80000,
		0x100000 };
	private static final AclEntryPermission[] MASK_PERMS = { AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
		AclEntryPermission.APPEND_DATA, AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.WRITE_NAMED_ATTRS,
		AclEntryPermission.EXECUTE, AclEntryPermission.DELETE_CHILD, AclEntryPermission.READ_ATTRIBUTES,
		AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.DELETE, AclEntryPermission.READ_ACL, AclEntryPermission.WRITE_ACL,
		AclEntryPermission.WRITE_OWNER, AclEntryPermission.SYNCHRONIZE };

	private ACLMappingUtil() {
	}

	/** ACCESS_ALLOWED 0, ACCESS_DENIED 1, SYSTEM_AUDIT 2, SYSTEM_ALARM 3. */
	static AclEntryType windowsAceTypeToJavaAclEntryType(byte aceType) {
		// Any other type value throws IllegalArgumentException, so callers must handle ACE kinds
		// outside these four.
		switch (aceType) {
		case 0:
			return AclEntryType.ALLOW;
		case 1:
			return AclEntryType.DENY;
		case 2:
			return AclEntryType.AUDIT;
		case 3:
			return AclEntryType.ALARM;
		default:
			throw new IllegalArgumentException("Unknown ACE type " + aceType);
		}
	}

	/** OBJECT_INHERIT 0x1, CONTAINER_INHERIT 0x2, NO_PROPAGATE_INHERIT 0x4, INHERIT_ONLY 0x8. */
	static Set<AclEntryFlag> windowsAceFlagsToJavaAclEntryFlag(byte aceFlags) {
		// Each known bit adds one flag and other bits are ignored: 0x3 gives FILE_INHERIT and
		// DIRECTORY_INHERIT, and 0 gives an empty set.
		Set<AclEntryFlag> flags = EnumSet.noneOf(AclEntryFlag.class);
		if ((aceFlags & 0x1) != 0) {
			flags.add(AclEntryFlag.FILE_INHERIT);
		}
		if ((aceFlags & 0x2) != 0) {
			flags.add(AclEntryFlag.DIRECTORY_INHERIT);
		}
		if ((aceFlags & 0x4) != 0) {
			flags.add(AclEntryFlag.NO_PROPAGATE_INHERIT);
		}
		if ((aceFlags & 0x8) != 0) {
			flags.add(AclEntryFlag.INHERIT_ONLY);
		}
		return flags;
	}

	static Set<AclEntryPermission> windowsAclMaskToJavaAclEntryPermissions(int mask) {
		Set<AclEntryPermission> perms = EnumSet.noneOf(AclEntryPermission.class);
		// A mask of 0x120089 holds 0x1, 0x8, 0x80, 0x20000 and 0x100000, giving READ_DATA,
		// READ_NAMED_ATTRS, READ_ATTRIBUTES, READ_ACL and SYNCHRONIZE. Bits not in the table are
		// dropped.
		for (int i = 0; i < MASK_BITS.length; i++) {
			if ((mask & MASK_BITS[i]) != 0) {
				perms.add(MASK_PERMS[i]);
			}
		}
		return perms;
	}

	/** The account an ACE names, as resolved from its SID (or the SID string when it could not be resolved). */
	static class WindowsPrincipal implements UserPrincipal {

		private final String name;

		WindowsPrincipal(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean equals(Object o) {
			// Equality and hashing use the exact name, case included, so two spellings of one
			// account count as different principals.
			return o instanceof WindowsPrincipal && ((WindowsPrincipal) o).name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
