package com.renrilin.os.win.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SYSTEM is given read access to a file whose ACL it is not in (the ACL as Windows would keep it); the file's owner
 * gets ownership back afterwards.
 */
public class WinFileAccessUtilityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final UserPrincipal SYSTEM = () -> "NT AUTHORITY\\SYSTEM";
    private static final UserPrincipal ADMINISTRATORS = () -> "BUILTIN\\Administrators";

    @Test
    public void theOwnerBeforeTheChangeGetsOwnershipBack() throws Exception {
        final Path file = tmp.newFile("report.txt").toPath();
        final List<AclEntry> acl = new ArrayList<AclEntry>(List.of(AclEntry.newBuilder().setType(AclEntryType.ALLOW)
                .setPrincipal(ADMINISTRATORS).setPermissions(AclEntryPermission.READ_DATA).build()));
        final List<UserPrincipal> owners = new ArrayList<UserPrincipal>();
        final WinFileAccessUtility utility = new WinFileAccessUtility(path -> 0) {
            @Override
            protected UserPrincipal getUserPrincipal(String userName) {
                return SYSTEM;
            }

            @Override
            protected AclFileAttributeView getAclFileAttributeView(Path path) {
                return new AclFileAttributeView() {
                    public String name() {
                        return "acl";
                    }

                    public List<AclEntry> getAcl() {
                        return new ArrayList<AclEntry>(acl);
                    }

                    public void setAcl(List<AclEntry> entries) {
                        acl.clear();
                        acl.addAll(entries);
                    }

                    public UserPrincipal getOwner() {
                        throw new UnsupportedOperationException();
                    }

                    public void setOwner(UserPrincipal owner) {
                        throw new UnsupportedOperationException();
                    }
                };
            }

            @Override
            protected void setFileOwner(Path path, UserPrincipal owner) {
                owners.add(owner);
            }
        };
        assertTrue(utility.giveReadAccessToSystemUser(file));
        assertTrue(acl.stream().anyMatch(e -> e.principal() == SYSTEM));
        assertEquals(List.of(Files.getOwner(file)), owners);
    }
}
