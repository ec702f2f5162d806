package com.renrilin.customer_directory.contract;

import com.renrilin.auth.IPermission;
import com.renrilin.backup.C42PermissionBackup;

/**
 * The administration permissions by area, as singletons (Admin.Backup.BACKUP.INSTANCE...), the form
 * Permissions names them. Each is the same permission string a license stores (C42PermissionBase/
 * C42PermissionBackup): prefix + "." + the lower-case name, ALL being the prefix itself, so License.isAuthorized
 * grants one exactly when the license holds it (or a broader one).
 */
public final class Admin {

    private Admin() {
    }

    /** A permission of one area. Two permissions with the same string are equal. */
    public abstract static class AreaPermission implements IPermission {
        private final String name;
        private final String value;

        AreaPermission(String prefix, String name) {
            this.name = name;
            this.value = "ALL".equals(name) ? prefix : prefix + "." + name.toLowerCase();
        }

        AreaPermission(IPermission same) {
            this.name = same.name();
            this.value = same.getValue();
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof IPermission && value.equals(((IPermission) o).getValue());
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }

    public static final class Cpd {
        private Cpd() {
        }

        public static final class Permission extends AreaPermission {
            Permission(String name) {
                super("admin.cpd", name);
            }

            Permission(IPermission same) {
                super(same);
            }
        }

        public static final class RESTORE {
            public static final Permission INSTANCE = new Permission("RESTORE");
        }
    }

    public static final class System {
        private System() {
        }

        public static final class Permission extends AreaPermission {
            Permission(String name) {
                super("admin.system", name);
            }

            Permission(IPermission same) {
                super(same);
            }
        }

        public static final class ALL {
            public static final Permission INSTANCE = new Permission("ALL");
        }
    }

    public static final class User {
        private User() {
        }

        public static final class Permission extends AreaPermission {
            Permission(String name) {
                super("admin.user", name);
            }

            Permission(IPermission same) {
                super(same);
            }
        }

        public static final class ALL {
            public static final Permission INSTANCE = new Permission("ALL");
        }

        public static final class DELETE {
            public static final Permission INSTANCE = new Permission("DELETE");
        }
    }

    public static final class Computer {
        private Computer() {
        }

        public static final class Permission extends AreaPermission {
            Permission(String name) {
                super("admin.computer", name);
            }

            Permission(IPermission same) {
                super(same);
            }
        }

        public static final class ALL {
            public static final Permission INSTANCE = new Permission("ALL");
        }

        public static final class DELETE {
            public static final Permission INSTANCE = new Permission("DELETE");
        }
    }

    public static final class Plan {
        private Plan() {
        }

        public static final class Permission extends AreaPermission {
            Permission(String name) {
                super("admin.plan", name);
            }

            Permission(IPermission same) {
                super(same);
            }
        }

        public static final class ALL {
            public static final Permission INSTANCE = new Permission("ALL");
        }

        public static final class DELETE {
            public static final Permission INSTANCE = new Permission("DELETE");
        }
    }

    public static final class Backup {
        private Backup() {
        }

        public static final class Permission extends AreaPermission {
            Permission(String name) {
                super("admin.backup", name);
            }

            Permission(IPermission same) {
                super(same);
            }
        }

        public static final class ALL {
            public static final Permission INSTANCE = new Permission(C42PermissionBackup.Backup.ALL);
        }

        public static final class ADVANCED_SETTINGS {
            public static final Permission INSTANCE = new Permission(C42PermissionBackup.Backup.ADVANCED_SETTINGS);
        }

        public static final class BACKUP {
            public static final Permission INSTANCE = new Permission(C42PermissionBackup.Backup.BACKUP);
        }

        public static final class HOSTED {
            public static final Permission INSTANCE = new Permission(C42PermissionBackup.Backup.HOSTED);
        }

        public static final class RESTORE {
            public static final Permission INSTANCE = new Permission(C42PermissionBackup.Backup.RESTORE);
        }

        public static final class SETS {
            public static final Permission INSTANCE = new Permission(C42PermissionBackup.Backup.SETS);
        }
    }

    public static final class Restore {
        private Restore() {
        }

        public static final class Permission extends AreaPermission {
            Permission(String name) {
                super("admin.restore", name);
            }

            Permission(IPermission same) {
                super(same);
            }
        }

        public static final class ALL {
            public static final Permission INSTANCE = new Permission("ALL");
        }
    }
}
