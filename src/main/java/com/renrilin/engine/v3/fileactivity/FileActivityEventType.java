/*
 * Five constants that label what happened to a file, or that it is unsupported.
 */
package com.renrilin.engine.v3.fileactivity;

public enum FileActivityEventType {
	CREATED, MODIFIED, DELETED, UNCHANGED, UNSUPPORTED;
}
