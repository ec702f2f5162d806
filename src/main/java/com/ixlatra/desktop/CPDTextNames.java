/*
 * String constants, mostly dotted keys grouped by page (Settings.*, Destinations.*), with nested
 * Global and Button groups. Two keys are the simple class names of BandwidthSelector and
 * FriendPanel. Fields in an interface are implicitly public, static and final, and so are those in
 * the nested interfaces.
 */
package com.ixlatra.desktop;

import com.ixlatra.desktop.components.BandwidthSelector;
import com.ixlatra.desktop.task.friends.FriendPanel;

public interface CPDTextNames {
    /* Application Name */
    static String APPLICATION_NAME = "application.name";

    interface Global {
        static String AUTOMATIC = "Global.Automatic";
    }

    /* General Categories */
    static String GLOBAL = "Global";

    // top level page
    static String SETTINGS = "Settings";

    static String SETTINGS_GENERAL          = "Settings.General";
    static String SETTINGS_ACCOUNT          = "Settings.Account";
    static String SETTINGS_NETWORK          = "Settings.Network";
    static String SETTINGS_BACKUP           = "Settings.Backup";
    static String SETTINGS_BACKUP_EXCLUSIONS= "Settings.Backup.Exclusions";
    static String SETTINGS_BACKUP_ADVANCED  = "Settings.Backup.Advanced";
    static String SETTINGS_BACKUP_INBOUND   = "Settings.Backup.Inbound";
    static String SETTINGS_SECURITY         = "Settings.Security";

    static String SETTINGS_SECURITY_PRIVATE_DATA_PASSWORD = "Settings.Security.PrivateDataPassword";
    
    // top level page
    static String DESTINATION               = "Destinations";

    static String DESTINATION_OVERVIEW      = "Destinations.Overview";
    static String DESTINATION_FRIEND        = "Destinations.Friends";
    static String DESTINATION_COMPUTER      = "Destinations.Computers";
    static String DESTINATION_EXTERNAL_DRIVE= "Destinations.Drives";
    static String DESTINATION_ONLINE        = "Destinations.Online";

    static String DESTINATION_BACKUP_PORTLET= "Destinations.BackupPortlet";    
    
    /**
     * BACKUP_SELECTION and SETTINGS_BACKUP_SELECTION hold the same string, so lookups through
     * either name reach the same entry.
     */
    static String BACKUP_SELECTION          = "Settings.Backup.Selection";
    static String SETTINGS_BACKUP_SELECTION = "Settings.Backup.Selection";
    /**
     * The key follows the class's simple name, so renaming BandwidthSelector changes this key.
     * Unlike the literal keys, it is computed when the interface is initialized rather than
     * inlined at compile time.
     */
    static String SETTINGS_NETWORK_BANDWIDTH= BandwidthSelector.class.getSimpleName();
    /**
     * Same rule as above: renaming FriendPanel changes this key.
     */
    static String FRIENDS       = FriendPanel.class.getSimpleName();

    interface Button {
        static String START_BACKUP = "button.startBackup";        
        static String SAVE = "button.save";        
    }
}
