/*
 * Declares the backup permissions as two IPermission enums built on C42PermissionBase. Each
 * constant computes its permission string once, in its constructor, through the inherited static
 * getValue, and returns it from getValue. Every description is null. The two static arrays list
 * package names for permissions and for default roles.
 */
package com.renrilin.backup;

import com.renrilin.auth.IPermission;
import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.C42Scope;

/**
 * Backup permissions.
 */
public class C42PermissionBackup extends C42PermissionBase {

   /** Permission packages */
   protected static String[] permPackages = { "com.renrilin.perm" };
   /** Default role packages */
   protected static String[] defaultRolePackages = { "com.renrilin.role" };

   @C42Scope(C42Scope.Scope.BOTH)
   public enum Backup implements IPermission {
      @Deprecated
      ANY(null),

      // desktop supported
      BACKUP(null),
      RESTORE(null),

      // app specific
      HOSTED(null),
      TARGET(null),

      // "advanced"
      REALTIME(null),
      HIGH_ENCRYPTION(null),
      ADVANCED_SETTINGS(null),
      SETS(null),

      // meta
      ALL(null);

      public static final String PREFIX = "admin.backup";
      private final String description;
      private final String value;

      private Backup(String description) {
         this.description = description;
         this.value = C42PermissionBackup.getValue(this);
      }

      @Override
      public String getValue() {
         return value;
      }

      public String getDescription() {
         return description;
      }

      /**
       * Builds a new array on each call with the six desktop constants, leaving out ANY, HOSTED,
       * TARGET and ALL.
       */
      public static IPermission[] getDesktopPermissions() {
         return new IPermission[] { BACKUP, RESTORE, REALTIME, HIGH_ENCRYPTION, ADVANCED_SETTINGS, SETS };
      }
   }

   /** Permissions to back up other computers' data here ("admin.backup.source.*"). */
   @C42Scope(C42Scope.Scope.BOTH)
   public enum Source implements IPermission {
      PEER(null),
      HOSTED(null);

      public static final String PREFIX = "admin.backup.source";
      private final String description;
      private final String value;

      private Source(String description) {
         this.description = description;
         // Computed the same way as in Backup, so both enums take their values from the shared
         // base helper.
         this.value = C42PermissionBackup.getValue(this);
      }

      @Override
      public String getValue() {
         return value;
      }

      public String getDescription() {
         return description;
      }
   }

}
