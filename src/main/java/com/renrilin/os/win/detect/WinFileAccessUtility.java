package com.renrilin.os.win.detect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.CPNative;
import com.renrilin.os.ICPNative;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Edits Windows ACLs so that NT AUTHORITY\SYSTEM can read files and directories.
 */
public class WinFileAccessUtility {

    private static final Logger           log                           = LoggerFactory.getLogger(WinFileAccessUtility.class);
    private static final String           SYSTEM_USER                   = "NT AUTHORITY\\SYSTEM";
    static final Set<AclEntryPermission>  READ_PERMISSIONS              = EnumSet.of(AclEntryPermission.READ_DATA,
                                                                                    AclEntryPermission.READ_NAMED_ATTRS,
                                                                                    AclEntryPermission.READ_ATTRIBUTES,
                                                                                    AclEntryPermission.READ_ACL,
                                                                                    AclEntryPermission.SYNCHRONIZE);
    /**
     * The entry this class grants carries every READ_PERMISSIONS member and FLAGS. A later
     * hasAllReadPermissions check therefore sees it as full read access and adds no duplicate.
     */
    static final Set<AclEntryPermission>  READ_AND_MIN_WRITE_PERMISSIONS = EnumSet.of(AclEntryPermission.READ_DATA,
                                                                                    AclEntryPermission.READ_NAMED_ATTRS,
                                                                                    AclEntryPermission.READ_ATTRIBUTES,
                                                                                    AclEntryPermission.READ_ACL,
                                                                                    AclEntryPermission.SYNCHRONIZE,
                                                                                    AclEntryPermission.WRITE_ACL,
                                                                                    AclEntryPermission.WRITE_ATTRIBUTES,
                                                                                    AclEntryPermission.WRITE_OWNER);
    /**
     * Inheritance flags, so children created later under a directory pick up the entry.
     */
    private static final Set<AclEntryFlag> FLAGS =
                                                         EnumSet.of(AclEntryFlag.FILE_INHERIT,
                                                                    AclEntryFlag.DIRECTORY_INHERIT);

    private final ICPNative               cpnative;

    public WinFileAccessUtility() {
        this.cpnative = new CPNative();
    }

    public WinFileAccessUtility(ICPNative cpnative) {
        this.cpnative = cpnative;
    }

    /**
     * Attempts to grant NT AUTHORITY\SYSTEM read permission over File or Directory
     * 
     * @param path
     *            the Path object for the location of the File or Directory to
     *            provide read permissions for the SYSTEM user
     * @return {@code true} if we were able to successfully grant read access or
     *         {@code false} if we were unable to access fix permissions
     */
    public boolean giveReadAccessToSystemUser(Path path) {

        // The owner is read before ownership is taken, to be given ownership back afterwards.
        UserPrincipal owner = null;
        try {
            owner = Files.getOwner(path);
        } catch (IOException e) {
            // without the right to read it, the first principal other than SYSTEM gets ownership back below
        }

        // Ownership is taken first. If it fails, no ACL change is attempted and false is returned.
        int takeOwnReturnCode = cpnative.setCurrentUserAsOwner(path
                .toAbsolutePath().toString());
        if (takeOwnReturnCode != 0) {
            // we couldn't set this user as the owner of the folder so we can't
            // set the permissions
            log.warn(
                    "Couldn't take ownership of file to set permissions. path={}, returnCode={}",
                    path.toString(), takeOwnReturnCode);
            return false;
        }

        final AclFileAttributeView aclFileAttributeView = getAclFileAttributeView(path);
        try {
            List<AclEntry> aclEntries = aclFileAttributeView.getAcl();
            UserPrincipal systemUser = getUserPrincipal(SYSTEM_USER);

            // The owner restored afterwards is the owner read before the change; when it could not
            // be read, the principal of the first entry that isn't SYSTEM, and if every entry is
            // SYSTEM the current user stays owner.
            if (aclEntries.size() > 0) {
                UserPrincipal userToRevertTo = owner;
                for (AclEntry e : aclEntries) {
                    if (userToRevertTo == null && !e.principal().equals(systemUser)) {
                        userToRevertTo = e.principal();
                        break;
                    }
                }

                aclFileAttributeView.setAcl(giveReadAccessToSystemUser(aclEntries));
                if (userToRevertTo != null) {
                    setFileOwner(path, userToRevertTo);
                }
                return true;
            } else {
                // With an empty ACL, only the SYSTEM entry is added and ownership is not restored.
                aclEntries.add(buildSystemReadAclEntry().get());
                aclFileAttributeView.setAcl(aclEntries);
                return true;
            }
        } catch (IOException e) {
            // Failures in the principal lookup, setAcl or setFileOwner also land here. By then
            // ownership may already have moved to the current user.
            log.warn(
                    "Couldn't add SYSTEM read access permission to Acl File Attribute View of given folder {}",
                    aclFileAttributeView.name(), e);
            return false;
        }
    }

    /**
     * Grants NT AUTHORITY\SYSTEM user read access over the File or Directory path requested. If provided a Directory
     * path, then grants read access over the Directory as well as all contained Files and Directories
     * 
     * @param path
     *            the Path object for the location of the File or Directory to
     *            provide read permissions for the SYSTEM user
     * @return {@code true} if all read access was granted successfully and
     *         {@code false} if any of the read access permissions returned
     *         false
     */
    public boolean giveAccessToSystemUserForEntirePath(Path path) {
        // Depth-first. The first failure stops the walk, so remaining siblings and deeper entries
        // are left unchanged.
        File file = path.toFile();
        if (!file.isDirectory()) {
            return giveReadAccessToSystemUser(path);
        } else {
            boolean folderAccessGranted = giveReadAccessToSystemUser(path);
            if (!folderAccessGranted) {
                return false;
            }
            File[] folderContents = file.listFiles();
            // A null from listFiles is treated as an empty directory.
            for (File f : (folderContents != null) ? folderContents : new File[0]) {
                boolean contentsAccessGrantedResult;
                if (f.isDirectory()) {
                    contentsAccessGrantedResult = giveAccessToSystemUserForEntirePath(f.toPath());
                } else {
                    contentsAccessGrantedResult = giveReadAccessToSystemUser(f.toPath());
                }
                if (!contentsAccessGrantedResult) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Mutates and returns the list it is given. SYSTEM entries are matched by name here, not by
     * principal equality.
     */
    private List<AclEntry> giveReadAccessToSystemUser(List<AclEntry> aclEntries) throws IOException {
        boolean hasSystemReadPermissions = false;
        List<AclEntry> aclEntriesToRemove = new ArrayList<>();
        List<AclEntry> aclEntriesToAdd = new ArrayList<>();

        // look for SYSTEM entries that already grant full read access or that deny access
        for (AclEntry aclEntry : aclEntries) {
            // ALLOW entries are tested first, so a DENY entry never counts as granting read
            // access.
            if (SYSTEM_USER.equals(aclEntry.principal().getName()) && hasAllReadPermissions(aclEntry)) {
                hasSystemReadPermissions = true;
            } else if (SYSTEM_USER.equals(aclEntry.principal().getName()) && AclEntryType.DENY.equals(aclEntry.type())) {
                // Replace the deny entry with one that no longer denies the read permissions
                aclEntriesToRemove.add(aclEntry);
                // For example, DENY {READ_DATA, WRITE_DATA} becomes DENY {WRITE_DATA}. A deny
                // entry holding only read permissions is removed outright.
                Optional<AclEntry> removeDeniedReadPermissionsEntry = removeSystemReadAccessFromDeniedPermissionSet(aclEntry);
                if (removeDeniedReadPermissionsEntry.isPresent()) {
                    aclEntriesToAdd.add(removeDeniedReadPermissionsEntry.get());
                }
            }
        }

        if (!aclEntriesToRemove.isEmpty() || !aclEntriesToAdd.isEmpty()) {
            // remove existing deny access entries and add to acl entry list anything that doesn't include complete
            // deny of SYSTEM
            aclEntries.removeAll(aclEntriesToRemove);
            aclEntries.addAll(aclEntriesToAdd);
        }

        // Also runs when a SYSTEM ALLOW entry lacks FLAGS or part of READ_PERMISSIONS, so the list
        // can end up with two SYSTEM allow entries.
        if (!hasSystemReadPermissions) {
            // no SYSTEM entry grants full read access, so create an entry that does
            Optional<AclEntry> buildReadSystemAclEntry = buildSystemReadAclEntry();
            if (buildReadSystemAclEntry.isPresent()) {
                aclEntries.add(buildSystemReadAclEntry().get());
            }
        }
        return aclEntries;
    }

    /**
     * 
     * @param path
     *            determine if system has read access over the file or directory
     *            pointed to by Path
     * @return {@code true} only if the SYSTEM user with READ_DATA permissions
     *         over the provided file. Will be {@code false} for cases where
     *         system user is set as deny to read file or if we don't have
     *         permission over file or some other exception occurs
     */
    public boolean systemCanReadPath(Path path) {
        try {
            AclFileAttributeView aclFileAttributeView = getAclFileAttributeView(path);
            List<AclEntry> aclEntries = aclFileAttributeView.getAcl();
            UserPrincipal systemUser = getUserPrincipal(SYSTEM_USER);

            if (aclEntries.size() > 0) {
                // Only the first SYSTEM entry decides. A later SYSTEM entry, allow or deny, is
                // never examined.
                for (AclEntry e : aclEntries) {
                    if (e.principal().equals(systemUser)) {
                        return AclEntryType.ALLOW.equals(e.type())
                                && e.permissions().contains(AclEntryPermission.READ_DATA);
                    }
                }
            }
        } catch (IOException e) {
            // failed to read acl. that means we don't have access and thus we'll assume system can't access.
        }
        // Also reached for an empty ACL, an ACL with no SYSTEM entry, or an IOException.
        return false;
    }

    /*
     * we consider full READ access to be allow with read data, read ACL, read named attributes, read attributes, and
     * synchronize. In addition, we need the FLAGS inherit file and inherit sub-directories specified here.
     */
    private boolean hasAllReadPermissions(AclEntry aclEntry) {
        // For example, ALLOW with all READ_PERMISSIONS but only FILE_INHERIT fails, because both
        // FLAGS are required.
        boolean isAllowed = AclEntryType.ALLOW.equals(aclEntry.type());
        boolean hasAllReadPermissions = aclEntry.permissions().containsAll(READ_PERMISSIONS);
        boolean hasAllFlags = aclEntry.flags().containsAll(FLAGS);
        return isAllowed && hasAllReadPermissions && hasAllFlags;
    }

    @VisibleForTesting
    protected UserPrincipal getUserPrincipal(String userName) throws IOException {
        return FileSystems.getDefault().getUserPrincipalLookupService()
                .lookupPrincipalByName(userName);
    }

    @VisibleForTesting
    protected AclFileAttributeView getAclFileAttributeView(Path path) {
        return Files.getFileAttributeView(path, AclFileAttributeView.class);
    }

    private Optional<AclEntry> buildAclEntry(UserPrincipal userPrincipal, AclEntryType type,
            Set<AclEntryPermission> permissions, Set<AclEntryFlag> flags) {

        // Returns empty instead of building an entry with no principal, no type or no
        // permissions.
        if (userPrincipal == null || type == null
                || permissions.isEmpty()) {
            log.warn(
                    "Couldn't build AclEntry with parameters: userPrincipal = {}, type = {}, permissions = {}, flags = {}",
                    userPrincipal, type, permissions, flags);
            return Optional.empty();
        }

        return Optional.of(AclEntry.newBuilder()
                .setPrincipal(userPrincipal)
                .setType(type)
                .setPermissions(permissions)
                .setFlags(flags)
                .build());
    }

    private Optional<AclEntry> buildSystemReadAclEntry() throws IOException {

        return buildAclEntry(getUserPrincipal(SYSTEM_USER), AclEntryType.ALLOW,
                READ_AND_MIN_WRITE_PERMISSIONS, FLAGS);
    }

    private Optional<AclEntry> removeSystemReadAccessFromDeniedPermissionSet(AclEntry aclEntry) {
        // Need to go through all the read permissions and remove
        Set<AclEntryPermission> permissionsToUpdate = aclEntry.permissions();
        permissionsToUpdate.remove(AclEntryPermission.SYNCHRONIZE);
        permissionsToUpdate.remove(AclEntryPermission.READ_DATA);
        permissionsToUpdate.remove(AclEntryPermission.READ_NAMED_ATTRS);
        permissionsToUpdate.remove(AclEntryPermission.READ_ATTRIBUTES);
        permissionsToUpdate.remove(AclEntryPermission.READ_ACL);

        // Nothing is left to deny, so the caller drops the entry rather than replacing it.
        if (permissionsToUpdate.isEmpty()) {
            return Optional.empty();
        }

        Optional<AclEntry> updatedAclEntry = buildAclEntry(aclEntry.principal(), aclEntry.type(), permissionsToUpdate,
                aclEntry.flags());

        return updatedAclEntry;
    }

	protected void setFileOwner(Path path, UserPrincipal owner) throws IOException {
        Files.setOwner(path, owner);
    }
}
