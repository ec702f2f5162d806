/*
 * Defines the base permission enums and the rule that turns a constant into its permission string.
 * Each constant computes its value in its constructor through getValue, which reads the enum's
 * PREFIX via PermissionUtils.prefix. ALL yields the bare prefix, None constants yield null, and
 * any other constant yields the prefix plus its lower-cased name.
 */
package com.renrilin.perm;

import com.renrilin.auth.IPermission;

public class C42PermissionBase {
	
	@C42Scope(C42Scope.Scope.BOTH)
	@C42Sync(value=C42Sync.Destination.FULL, substitution="admin.org")
	public enum Admin implements IPermission {
		ALL("Super User Permission; grant with caution!");
		
		public static final String PREFIX = "admin";
		public final String description;
		public final String value;

		Admin(String desc) {
			description = desc;
			// Admin.ALL therefore gets the value "admin".
			value = C42PermissionBase.getValue(this);
		}
		public String getValue() { return value; }
		public String getDescription() { return description; }
	}
	
	public enum None implements IPermission {
		NONE(null);
		
		private final String description;
		private final String value;

		public static final String PREFIX = "admin.none";
		None(String desc) {
			description = desc;
			value = C42PermissionBase.getValue(this);
		}
		public String getValue() { 
			return value; 
		}
		public String getDescription() { return description; }
	}


	
	protected static String getValue(IPermission permission) {
		String sPermission = permission.name();
		String prefix = PermissionUtils.prefix(permission.getClass());
		// The None check wins over the name rules, so NONE's value is null even though its prefix
		// has been read.
		if (permission instanceof None) {
			return null;
		} else if ("ALL".equalsIgnoreCase(sPermission)) {
			return prefix;
		}
		// For example, constant LOGIN in an enum whose PREFIX is "admin.app" gives
		// "admin.app.login".
		return prefix + "." + permission.name().toLowerCase();
	}
}
