/*
 * Provides a registry and lookup helpers for permission enums. init collects permission classes,
 * found by package scan or passed directly, and maps each to its PREFIX in a static map.
 * getPermission, getAllPermissions and testAll work only over registered classes, so init must run
 * first. A lookup matches a string's prefix to a class, then the whole string to a constant's
 * value. Authorization treats a held value as covering every required value that starts with it.
 */
package com.renrilin.perm;

import com.renrilin.auth.IPermission;
import com.renrilin.auth.ParseException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.ImplementationFinder;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class PermissionUtils {
	public static final Logger log = Logger.getLogger(PermissionUtils.class.getName());
	/**
	 * Names accumulate across init calls and are never cleared, so each init re-resolves earlier
	 * names too; map keys keep classes unique.
	 */
	private static final List<String> classNames   = new ArrayList<String>();
	private static final Map<Class, String> permissionClasses = new HashMap<Class, String>();

	public static void init(String[] packages) {
		for(String p : packages) {
			ImplementationFinder cf = new ImplementationFinder(IPermission.class, p);
			for(Object c : cf.getClasses()) {
				final String className = (String)c;
				// The interface itself is skipped so only implementing types get registered.
				if(!className.equals(IPermission.class.getName())) classNames.add(className);
			}
		}
		// s tracks the class being resolved so the error message can name it.
		String s = null;
		try {
			for(String className : classNames) {
				s = className;
				final Class c = Class.forName(className);
				final String value = prefix(c);
				permissionClasses.put(c, value);
			}
		} catch (Exception e) {
			// Any failure aborts init, such as a class that cannot load or lacks a String PREFIX;
			// classes already put stay registered.
			throw new DebugRuntimeException("Invalid Permissions Class: class=" + s, e);
		}
	}
	
	/**
	 * This works like the package variant but takes classes directly, still resolving each by
	 * name.
	 */
	public static void init(Class... classes) {
		for(Class cls : classes) {
			final String className = cls.getName();
			if(!className.equals(IPermission.class.getName())) classNames.add(className);
		}
		String s = null;
		try {
			for(String className : classNames) {
				s = className;
				final Class c = Class.forName(className);
				final String value = prefix(c);
				permissionClasses.put(c, value);
			}
		} catch (Exception e) {
			throw new DebugRuntimeException("Invalid Permissions Class: class=" + s, e);
		}
	}

	// May return null
	@SuppressWarnings("unchecked")
	public static IPermission getPermission(String permissionString) {
		IPermission p = null;
		if(LangUtils.hasValue(permissionString)) {
			// With two or more dots the class prefix is everything before the last dot
			String permPrefix = permissionString; 
			int fi = permissionString.indexOf(".");
			int li = permissionString.lastIndexOf(".");
			// For example, "admin.app.login" has fi=5 and li=9, giving prefix "admin.app". With
			// one dot ("admin.none") or a leading dot, the whole string is the prefix.
			if(li > fi && fi > 0) {
				permPrefix = permissionString.substring(0, li);
			}
			for(Class c : permissionClasses.keySet()) {
				String prefix = prefix(c);
				if(permPrefix.equalsIgnoreCase(prefix)) {
					// Only the first class whose prefix matches is tried, in HashMap order. A
					// matching prefix with no matching constant makes getValue throw instead of
					// returning null.
					p = getValue(c, permissionString);
					break;
				}
			}
		}
		return p;
	}

	public static String getPermissionString(IPermission p) {
		String permissionString = null;
		if(p != null) {
			permissionString = p.getValue();
		}
		return permissionString;
	}

	public static List<IPermission> getAllPermissions() {
		List<IPermission> permissions = new ArrayList<IPermission>();
		for( Class c : permissionClasses.keySet()) {
			for( IPermission permission : values(c)) {
				permissions.add(permission);
			}
		}
		return permissions;
	}
	
	// Login permission for the given application code: admin.<appcode>.login
	public static IPermission getLoginPermission(String appCode) {
		// For example, appCode "CPC" gives "admin.cpc.login", whose prefix "admin.cpc" must belong
		// to a registered enum.
		String permissionString = "admin."+appCode.toLowerCase()+".login";
		return getPermission(permissionString);

	}

	// Authorized if any held permission equals the required one or is a prefix of its value
	public static boolean isAuthorized(IPermission requiredPermission, List<IPermission> permissions) {
		// No requirement means the check passes; a null list means nothing is held.
		if(requiredPermission == null) return true;
		if(permissions == null) return false;
		for(IPermission permission : permissions) {
			String requiredPermissionName = requiredPermission.getValue();
			if(permission != null) {
				String permissionName = permission.getValue();
				// For example, a held "admin" covers a required "admin.app.login" through a plain
				// string startsWith.
				if(permission.equals(requiredPermission) || requiredPermissionName.startsWith(permissionName)) return true;			
			}
		}
		return false;
	}
	
	@SuppressWarnings("unchecked")
	public static IPermission getValue(Class<? extends IPermission> c, String s) throws ParseException  {
		IPermission value = null;
		try {
			// A class that is not an enum falls through and returns null.
			if(c.isEnum()) {
				// A null string maps to NONE for any enum class, not only None.
				if(s == null) return C42PermissionBase.None.NONE;
				try {
					IPermission[] values = values(c);
					for(IPermission up : values) {
						if(up.getValue().equalsIgnoreCase(s)) return up;
					}
					throw new ParseException("Unrecognized permission; " + C42PermissionBase.class.getSimpleName() + "=" + s);
				} catch(Throwable t) {
					throw new ParseException("Unrecognized permission; " + C42PermissionBase.class.getSimpleName() + "=" + s, t);
				}
			} 
		} catch (Exception e) {
			// An unmatched-value ParseException is unwrapped and rethrown as is. Any other failure
			// inside surfaces as DebugRuntimeException.
			if(e.getCause() instanceof ParseException) throw (ParseException)e.getCause();
			throw new DebugRuntimeException("Invalid Permissions class; must be an enum that implements IPermission.", e);
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	private static IPermission[] values(Class<? extends IPermission> c) {
		List<IPermission> list = new ArrayList<IPermission>();
		try {
			if(c.isEnum()) {
				// The enum's static values() is invoked reflectively, and entries that are not
				// IPermission are dropped.
				Method m = c.getMethod("values", new Class[]{});
				Object[] permissions = (Object[])m.invoke(null, (Object[])null);
				for(Object o : permissions) {
					if(o instanceof IPermission) {
						IPermission p = (IPermission) o;
						list.add(p);
					}
				}
			} else {
				throw new DebugRuntimeException("Invalid Permissions class: " + c.getName() + "; must be an enum.");
			}
		} catch (Exception e) {
			// The non-enum exception thrown above is also caught here and rewrapped with its
			// message.
			throw new DebugRuntimeException("Invalid Permissions class; error: " + e.getMessage(), e);
		}
		return list.toArray(new IPermission[list.size()]);
	}
	
	/**
	 * Reads the static PREFIX field declared directly on the class. Every failure, such as a
	 * missing field or a value that is not a String, is rethrown wrapped in ParseException.
	 */
	public static String prefix(Class<? extends IPermission> c) throws ParseException {
		String s = null;
		try {
			Field prefix = c.getDeclaredField("PREFIX");
			if(prefix == null) throw new ParseException("Invalid Permissions Class; no PREFIX field defined: class=" + s);
			Object o = prefix.get(null);
			if(o instanceof String) {
				s = (String)o;
			} else {
				throw new ParseException("Invalid Permissions Class; no PREFIX defined as String: class=" + s);
			}
		} catch (Exception e) {
			throw new ParseException("Invalid Permissions Class: class=" + s, e);
		} 
		return s;
	}
	
	
	/**
	 * Runs a self-check over registered classes: looking up each constant's own value must return
	 * that constant. For NONE constants, null must map to the constant and "foo" must raise
	 * ParseException. Failures throw DebugRuntimeException, and successes print to stdout.
	 */
	public static void testAll() throws Exception {
		for(Class<? extends IPermission> pc : permissionClasses.keySet()) {
			// This is the domain of all permissions for the class
			IPermission[] permissions = values(pc);
			for(IPermission p : permissions) {
				if(p.name().contains("NONE")) {
					test(p, null);
					try {
						test(p, "foo"); // should throw ParseException
						throw new DebugRuntimeException("TEST FAILED: " + p.getClass().getSimpleName() + "; value=" + "foo");
					} catch(ParseException e) {
						// This is our success case
						System.out.println("SUCCESS: foo!=" + p.getClass().getSimpleName() + "." + p);
					}
				}
				test(p, p.getValue());
				try {
					String desc = p.getDescription() != null ? p.getDescription() : "null";
					System.out.println("SUCCESS: " + p.getValue() + ": " + desc);
				} catch(DebugRuntimeException e) {
					throw new DebugRuntimeException("TEST FAILED: " + p.getClass().getSimpleName() + ": " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * The check passes only when getValue on the constant's own class returns that very constant.
	 */
	private static void test(IPermission p, String s) throws ParseException {
		if(p.equals(getValue(p.getClass(), s))) {
			System.out.println("SUCCESS: " + s + "=" + p.getClass().getSimpleName()+ "." + p); 
		} else {
			throw new DebugRuntimeException("TEST FAILED: " + p.getClass().getSimpleName() + "; value=" +  s);
		}
	}
}
