/*
 * Every method reads the c42.app.commonDataFolder property anew on each call, so a change to it
 * takes effect at once. getCacheFolder and getLogFolder route through getCommonData on Windows or
 * whenever the property is set. They use the fixed /Library folders only on a Mac without the
 * property, and fall back to the caller's default otherwise.
 */
package com.renrilin.os;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;

/**
 * The folders the OS sets aside for an application's shared data, caches and logs. The system property
 * c42.app.commonDataFolder, when set, replaces the shared data folder; where the OS has no such folder the given
 * default is kept.
 */
public final class CommonFolders {

    private CommonFolders() {
    }

    /**
     * The user's home folder.
     */
    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    /**
     * The order is: a property that LangUtils.hasValue accepts wins on every OS, then the fixed
     * Mac and Windows locations, then the working directory. The working directory comes out
     * because the parent of the absolute form of "." is that directory itself: /opt/app/. gives
     * /opt/app.
     */
    public static String getCommonData(String appBaseName) {
        final String commonPath = SystemProperties.getOptional("c42.app.commonDataFolder");
        if (LangUtils.hasValue(commonPath)) {
            return commonPath;
        }
        if (SystemProperties.isOs(Os.Macintosh)) {
            return "/Library/Application Support/" + appBaseName;
        } else if (SystemProperties.isOs(Os.Windows)) {
            final String allUsers = System.getenv("ALLUSERSPROFILE");
            // Without ALLUSERSPROFILE in the environment, C:\ProgramData is assumed.
            return (allUsers != null ? allUsers : "C:\\ProgramData") + File.separator + appBaseName;
        }
        return new File(".").getAbsoluteFile().getParent();
    }

    /**
     * Example with name "App": a Mac without the property gives /Library/Caches/App. A Mac with
     * the property set to /data fails the first test and passes the second, giving /data/cache.
     * Linux without it returns defaultPath unchanged.
     */
    public static String getCacheFolder(String appBaseName, String defaultPath) {
        if (SystemProperties.isOs(Os.Macintosh) && !hasCommonDataProperty()) {
            return "/Library/Caches/" + appBaseName;
        } else if (SystemProperties.isOs(Os.Windows) || hasCommonDataProperty()) {
            return getCommonData(appBaseName) + File.separator + "cache";
        }
        return defaultPath;
    }

    /**
     * Makes the same choice as getCacheFolder, with /Library/Logs and a "log" subfolder.
     */
    public static String getLogFolder(String appBaseName, String defaultPath) {
        if (SystemProperties.isOs(Os.Macintosh) && !hasCommonDataProperty()) {
            return "/Library/Logs/" + appBaseName;
        } else if (SystemProperties.isOs(Os.Windows) || hasCommonDataProperty()) {
            return getCommonData(appBaseName) + File.separator + "log";
        }
        return defaultPath;
    }

    private static boolean hasCommonDataProperty() {
        return LangUtils.hasValue(SystemProperties.getOptional("c42.app.commonDataFolder"));
    }
}
