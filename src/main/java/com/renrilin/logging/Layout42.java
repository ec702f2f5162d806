/*
 * log4j 1.x layout with a fixed pattern: %-12.12t pads or cuts the thread name to 12 characters,
 * and %32.32c does the same to the logger name at 32.
 */
package com.renrilin.logging;

import org.apache.log4j.PatternLayout;

/**
 * The product's log line for log4j 1.x appenders, the same form as the log4j2 default
 * (C42LoggerProperties.C42_PATTERN_LAYOUT_DEFAULT): <code>[MM.dd.yy HH:mm:ss.SSS LEVEL thread logger] message</code>.
 */
public class Layout42 extends PatternLayout {

	public static final String PATTERN = "[%d{MM.dd.yy HH:mm:ss.SSS} %-5p %-12.12t %32.32c] %m%n";

	public Layout42() {
		super(PATTERN);
	}
}
