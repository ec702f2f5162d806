/*
 * Holds the identity values of one backup source (email, organisation ids, user password, guid,
 * data key and a private-password flag) in final fields and derives MD5 checksums from them.
 * getChecksum packs every field in a fixed order into a single byte buffer and hashes the whole
 * buffer. getChecksumWithNullPasswordAndKeys hashes a copy whose password and data key are null,
 * with the same packing. getSecurityKeyType turns the boolean flag into a key type, and toString
 * prints the fields but masks the password and shows only the key length.
 */
package com.renrilin.backup.identity;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.util.MD5DigestPool;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * This class contains the properties for backup source identities.
 */
public class BackupSourceIdentityProperties implements Serializable {

    private static final long serialVersionUID = 7862832822455601087L;

    private final String email;
    private final String orgName;
    private final int orgId;
    private final int parentOrgId;
    private final String userPassword;
    private final long guid;
    /**
     * May be null; the checksum methods and toString treat a null key as having no bytes.
     */
    private final byte[] dataKey;
    private final boolean privateDataPassword;

    public BackupSourceIdentityProperties(final String email, final String orgName, final int orgId, final int parentOrgId,
                                          final String userPassword, final long guid, final byte[] dataKey, final boolean privateDataPassword) {
        this.email=email;
        this.orgName=orgName;
        this.orgId=orgId;
        this.parentOrgId=parentOrgId;
        this.userPassword=userPassword;
        this.guid=guid;
        this.dataKey=dataKey;
        this.privateDataPassword = privateDataPassword;
    }
    
    public String getEmail() {
        return email;
    }

    public String getOrgName() {
        return orgName;
    }

    public int getOrgId() {
        return orgId;
    }

    public int getParentOrgId() {
        return parentOrgId;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public long getGuid() {
        return guid;
    }

    public byte[] getDataKey() {
        return dataKey;
    }

    public boolean isPrivateDataPassword() {
        return privateDataPassword;
    }

    /**
     * @return the MD5 checksum of the data key (as the destination keeps it), null without a data key
     */
    public MD5Value getDataKeyChecksum() {
        // Hashes the raw key bytes only, and returns null instead of the checksum of an empty
        // array when there is no key.
        return dataKey != null ? new MD5Value(MD5DigestPool.generateChecksumByteArray(dataKey)) : null;
    }

    /**
     * @return PrivatePassword for a key under a private data password, else AccountPassword (the fields do not
     *         tell a custom key apart)
     */
    public SecurityKeyType getSecurityKeyType() {
        // true maps to PrivatePassword and false to AccountPassword; no third value can come from
        // this method.
        return privateDataPassword ? SecurityKeyType.PrivatePassword : SecurityKeyType.AccountPassword;
    }

    /**
     * Creates an MD5 checksum for the entire properties object
     */
    public final MD5Value getChecksum() {
        // A null string adds zero bytes, so a null field and an empty string give the same
        // checksum.
        final byte[] emailBytes = email != null ? Utf8.getBytes(email) : new byte[0];
        final byte[] orgNameBytes = orgName != null ? Utf8.getBytes(orgName) : new byte[0];
        final byte[] userPasswordBytes = userPassword != null ? Utf8.getBytes(userPassword) : new byte[0];

        // Sized to exactly the bytes put below, for example email "a@b" (3), orgName "Org" (3),
        // two ints (8), no password (0), long (8), 16-byte key and a flag byte (1) give 39 bytes.
        final ByteBuffer b = ByteBuffer.allocate(
            emailBytes.length +
            orgNameBytes.length +
            Integer.SIZE / Byte.SIZE +
            Integer.SIZE / Byte.SIZE +
            userPasswordBytes.length +
            Long.SIZE / Byte.SIZE +
            (dataKey != null ? dataKey.length : 0) +
            1);
        // The order of the puts fixes the checksum; reordering fields or changing their encoding
        // changes every checksum this method returns.
        b.put(emailBytes);
        b.put(orgNameBytes);
        // ByteBuffer writes ints and longs big-endian by default, so the result does not depend on
        // the platform's byte order.
        b.putInt(orgId);
        b.putInt(parentOrgId);
        b.put(userPasswordBytes);
        b.putLong(guid);
        if (dataKey != null) b.put(dataKey);
        // The flag takes the single extra byte counted in the allocation.
        b.put(com.renrilin.io.Byte.fromBoolean(privateDataPassword));
        // array() returns the whole backing array whatever the position; it holds only field bytes
        // because the allocation matched the puts exactly.
        b.flip();
        return new MD5Value(MD5DigestPool.generateChecksumByteArray(b.array()));
    }
    
    /**
     * The checksum of these properties as getChecksum() makes it, with no user password and no data key (as a
     * source that dropped its password and keys sends them).
     */
    public final MD5Value getChecksumWithNullPasswordAndKeys() {
        // The copy keeps every other field, so the result equals getChecksum on an instance built
        // with a null password and a null key, where both add zero bytes.
        return new BackupSourceIdentityProperties(email, orgName, orgId, parentOrgId, null, guid, null,
            privateDataPassword).getChecksum();
    }

    @Override public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(BackupSourceIdentityProperties.class.getSimpleName());
        buffer.append("[");
        buffer.append("email = ").append(this.email);
        buffer.append(", orgName = ").append(this.orgName);
        buffer.append(", orgId = ").append(this.orgId);
        buffer.append(", parentOrgId = ").append(this.parentOrgId);
        // The password never appears in the text; a set password reads "****" and a missing one
        // reads null.
        buffer.append(", userPassword = ").append(this.userPassword != null ? "****" : null);
        buffer.append(", guid = ").append(this.guid);
        // Only the length is printed, and a null key prints 0, the same as an empty key.
        buffer.append(", dataKey.length = ").append(this.dataKey != null ? this.dataKey.length : 0);
        buffer.append(", privateDataPassword = ").append(this.privateDataPassword);
        buffer.append("]");
        return buffer.toString();
    }
    
}
