/*
 * Checks that MetadataServices can flatten metadata objects to bytes and rebuild them from a
 * ByteBuffer. Mac and Linux metadata both come back as their own classes with their fields intact,
 * whatever platform runs the test. Bytes that name no known metadata type give null.
 */
package com.renrilin.os.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.os.linux.metadata.LinuxMetadataV2;
import com.renrilin.os.mac.metadata.MacMetadataV4;

import java.nio.ByteBuffer;

import org.junit.Test;

/**
 * A file's metadata travels as its type id and fields (the restore rebuilds it from the metadata block): metadata
 * backed up on another platform is rebuilt whatever the local one, and an unknown id gives none.
 */
public class MetadataServicesTest {

    @Test
    public void metadataOfAnyPlatformIsRebuiltFromItsBytes() throws Exception {
        final MetadataServices services = MetadataServices.getInstance();

        final MacMetadataV4 mac = new MacMetadataV4();
        mac.setUid(501);
        mac.setMode(0100644);
        mac.setCreationDate(1700000000000L);
        mac.setFinderInfo(new byte[] { 1, 2, 3 });
        mac.setAcl("!#acl 1\nuser:joe:allow:read\n");
        // Flattening writes the type id ahead of the fields, so buildMetadata can choose
        // MacMetadataV4 without being told.
        final AMetadata rebuilt = services.buildMetadata(ByteBuffer.wrap(services.flattenMetadata(mac)));
        assertTrue(rebuilt instanceof MacMetadataV4);
        final MacMetadataV4 back = (MacMetadataV4) rebuilt;
        assertEquals(501, back.getUid());
        assertEquals(0100644, back.getMode());
        assertEquals(1700000000000L, back.getCreationDate());
        assertArrayEquals(new byte[] { 1, 2, 3 }, back.getFinderInfo());
        assertEquals(mac.getAcl(), back.getAcl());

        final LinuxMetadataV2 linux = new LinuxMetadataV2();
        linux.setGid(20);
        linux.setCTime(42L);
        // Same round trip for a second platform's type in the same services instance.
        final LinuxMetadataV2 linuxBack = (LinuxMetadataV2) services.buildMetadata(
                ByteBuffer.wrap(services.flattenMetadata(linux)));
        assertEquals(20, linuxBack.getGid());
        assertEquals(42L, linuxBack.getCTime());

        // Bytes that match no registered type yield null rather than an exception.
        assertNull(services.buildMetadata(ByteBuffer.wrap(new byte[] { 0x7f, 0x7f, 0 })));
    }
}
