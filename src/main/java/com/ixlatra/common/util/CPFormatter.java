/*
 * Static helpers that turn raw numbers and paths into display text. Sizes and bit rates share one
 * scaling loop with different steps and unit tables, the percent and date formats use the default
 * locale, and paths follow the running OS.
 */
package com.ixlatra.common.util;

import com.ixlatra.common.CPVersion;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Sizes, rates, ratios, dates, versions and paths as the user reads them.
 */
public final class CPFormatter {

    /**
     * Units in steps of 1024; the last one caps scaling, so 2048 PB stays in PB.
     */
    private static final String[] BYTE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };
    private static final String[] BIT_UNITS = { "bps", "Kbps", "Mbps", "Gbps", "Tbps" };

    private CPFormatter() {
    }

    /**
     * A byte count in the largest unit of 1024 that keeps it at 1 or more, e.g. 1536 gives "1.5 KB".
     */
    public static String getFileSizeString(long bytes) {
        return scaled(bytes, 1024, BYTE_UNITS);
    }

    /**
     * A rate in bytes a second as bits a second, in units of 1000, e.g. 125000 gives "1 Mbps".
     */
    public static String getFileSizeStringAsBits(double bytesPerSecond) {
        return scaled(bytesPerSecond * 8, 1000, BIT_UNITS);
    }

    private static String scaled(double value, int step, String[] units) {
        int unit = 0;
        // Math.abs lets negative values scale too: -2048 gives "-2 KB".
        while (Math.abs(value) >= step && unit < units.length - 1) {
            value /= step;
            unit++;
        }
        // At most one decimal, rounded half-even, with the default locale's separators; 1000 B is
        // below 1024 and shows as "1,000 B".
        return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
    }

    /**
     * A ratio (0 to 1) as a percentage.
     */
    public static String getPercent(double ratio) {
        // Whole percent by default: 0.256 gives "26%".
        return NumberFormat.getPercentInstance().format(ratio);
    }

    public static String getLongDateString(long time) {
        // Long date and short time in the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT).format(new Date(time));
    }

    /**
     * A version number (a build time) with its date.
     */
    public static String formatVersionNumber(long version) {
        return CPVersion.asString(version);
    }

    /**
     * A path with the separators of this OS.
     */
    public static String getPath(String path) {
        // Only Windows changes the slashes; null comes back as null.
        return path != null && SystemProperties.isOs(Os.Windows) ? path.replace('/', '\\') : path;
    }
}
