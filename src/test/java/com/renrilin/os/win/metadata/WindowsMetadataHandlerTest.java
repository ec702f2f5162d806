/*
 * Tests the Windows metadata code that runs on any system. An ACL entry list is written to its
 * stored text form by AclEntryUtil and read back to equal entries, and an entry for an unknown
 * account is dropped. WindowsMetadataHandler finds the file that owns a named stream.
 */
package com.renrilin.os.win.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;

/** The Windows metadata parts that run on any system: the stored ACL text, and a named stream's file. */
public class WindowsMetadataHandlerTest {

	@Test
	public void aclEntriesGoThroughTheirStoredTextAndBack() throws Exception {
		// The current user is looked up so the principal can be resolved again when the text is
		// read back on this machine.
		final UserPrincipal me = FileSystems.getDefault().getUserPrincipalLookupService()
			.lookupPrincipalByName(System.getProperty("user.name"));
		final AclEntry allow = AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(me)
			.setPermissions(EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_ACL))
			.setFlags(EnumSet.of(AclEntryFlag.FILE_INHERIT)).build();
		final AclEntry deny = AclEntry.newBuilder().setType(AclEntryType.DENY).setPrincipal(me)
			.setPermissions(EnumSet.of(AclEntryPermission.DELETE)).build();

		final String[] text = AclEntryUtil.fromAclEntryList(Arrays.asList(allow, deny));
		final List<AclEntry> back = AclEntryUtil.fromArray(text);

		// Equal lists mean type, principal, permissions and flags all survive the text form, in
		// order.
		assertEquals(Arrays.asList(allow, deny), back);
		// an entry for an account this computer does not know is dropped
		assertEquals(0, AclEntryUtil.fromArray(new String[] { "no-such-user-i6c:READ_DATA::ALLOW" }).size());
	}

	@Test
	public void namedStreamParentIsTheFileBeforeTheLastColon() {
		final WindowsMetadataHandler handler = new WindowsMetadataHandler();
		// The drive colon in "C:" does not count, so the file that owns "f.txt:stream" is
		// "C:\dir\f.txt", and a path with only the drive colon gives null.
		assertEquals(new File("C:\\dir\\f.txt"), handler.getResourceFileParent("C:\\dir\\f.txt:stream"));
		assertNull(handler.getResourceFileParent("C:\\dir\\f.txt"));
	}
}
