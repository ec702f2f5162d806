/*
 * Checks that License answers the engine's Permissions names once PermissionUtils.init has
 * registered the admin and backup permission enums. A BACKUP license grants BACKUP_2 only,
 * Backup.ALL also grants HOSTED_2 but no user permission, and an empty license grants nothing.
 */
package com.renrilin.auth.permission;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.renrilin.auth.License;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.PermissionUtils;

public class PermissionsTest {

	/** The engine's permission names are the license's own: granted exactly by the permission or a broader one. */
	@Test
	public void engineChecksGrantOnlyWhatTheLicenseHolds() {
		PermissionUtils.init(C42PermissionBase.Admin.class, C42PermissionBackup.Backup.class);
		License backupOnly = new License(C42PermissionBackup.Backup.BACKUP);
		assertTrue(backupOnly.isAuthorized(Permissions.Backup.BACKUP_2));
		assertFalse(backupOnly.isAuthorized(Permissions.Backup.HOSTED_2));
		assertFalse(backupOnly.isAuthorized(Permissions.Backup.RESTORE_2));

		// ALL covers every backup permission, but not those of another group.
		License allBackup = new License(C42PermissionBackup.Backup.ALL);
		assertTrue(allBackup.isAuthorized(Permissions.Backup.HOSTED_2));
		assertFalse(allBackup.isAuthorized(Permissions.User.DELETE_2));

		assertFalse(new License().isAuthorized(Permissions.Backup.BACKUP_2));
	}
}
