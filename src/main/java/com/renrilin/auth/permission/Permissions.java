package com.renrilin.auth.permission;

import com.renrilin.customer_directory.contract.Admin;

/**
 * Groups the Admin permission singletons by area. Fields in an interface are implicitly public
 * static final. Inside this interface, the nested System hides java.lang.System.
 */
public interface Permissions {

    interface Cpd {
        Admin.Cpd.Permission RESTORE_2 = Admin.Cpd.RESTORE.INSTANCE;
    }

    interface System {
        Admin.System.Permission ALL_2 = Admin.System.ALL.INSTANCE;
    }

    interface User {
        Admin.User.Permission ALL_2 = Admin.User.ALL.INSTANCE;
        Admin.User.Permission DELETE_2 = Admin.User.DELETE.INSTANCE;
    }

    interface Computer {
        Admin.Computer.Permission ALL_2 = Admin.Computer.ALL.INSTANCE;
        Admin.Computer.Permission DELETE_2 = Admin.Computer.DELETE.INSTANCE;
    }

    interface Plan {
        Admin.Plan.Permission ALL_2 = Admin.Plan.ALL.INSTANCE;
        Admin.Plan.Permission DELETE_2 = Admin.Plan.DELETE.INSTANCE;
    }

    interface Backup {
        Admin.Backup.Permission ALL_2 = Admin.Backup.ALL.INSTANCE;
        Admin.Backup.Permission ADVANCED_SETTINGS_2 = Admin.Backup.ADVANCED_SETTINGS.INSTANCE;
        Admin.Backup.Permission BACKUP_2 = Admin.Backup.BACKUP.INSTANCE;
        Admin.Backup.Permission HOSTED_2 = Admin.Backup.HOSTED.INSTANCE;
        Admin.Backup.Permission RESTORE_2 = Admin.Backup.RESTORE.INSTANCE;
        Admin.Backup.Permission SETS_2 = Admin.Backup.SETS.INSTANCE;
    }

    interface Restore {
        Admin.Restore.Permission ALL_2 = Admin.Restore.ALL.INSTANCE;
    }
}
