/*
 * Keeps the computer's identity as one Java-serialized object in a file: load reads it back or,
 * when the file is missing or unreadable, create writes a new one under a fresh guid. Every change
 * (authorize, setDataKey, the first getTransportKeyPair) rewrites the whole object to the same
 * file through save. That needs the file field set by load or create, because it is transient and
 * deserialization does not restore it. Write failures are only logged, so the identity in memory
 * can differ from the file.
 */
package com.ixlatra.service;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.messaging.security.SecurityProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This computer's identity: the guid it is known by to its peers and the authority, kept in the identity file so
 * that it stays the same from one start to the next, with what the last authorization gave it: the data key (when
 * the authority holds it, i.e. not under a private password), how the data key is protected, the authorization date,
 * and the transport key pair whose public half goes to the authority at each login.
 */
public class ComputerUniqueId implements Serializable {

    /**
     * Fixed so that files written earlier still deserialize after compatible class changes;
     * changing it makes load fail and fall back to a new guid.
     */
    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ComputerUniqueId.class.getName());

    /**
     * Final and set only by the constructor, so an identity keeps its guid; another guid needs
     * create, which replaces the file.
     */
    private final long guid;

    /** The user's email, organisation and username as the authority gave them at the last authorization (else null). */
    private String email;
    private String orgName;
    private String username;

    /** The data key (null while unknown: none yet, or only under a private password), how it is protected. */
    private DataKey dataKey;
    private SecurityKeyType securityKeyType = SecurityKeyType.AccountPassword;

    /** When the authority last authorized this computer (its date), null before the first authorization. */
    private Long authDate;

    /** Made on first use and kept, so the authority sees the same transport key from one start to the next. */
    private KeyPair transportKeyPair;

    /** The identity file it was read from or written to. */
    private transient File file;

    private ComputerUniqueId(long guid) {
        this.guid = guid;
    }

    /**
     * The identity kept in the file; a new one (with a new guid), written to the file, when there is none.
     */
    public static ComputerUniqueId load(File file) {
        // A missing file, a read error or an object of another class (the cast throws and is
        // caught) all fall through to a new identity, which overwrites the file.
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                final ComputerUniqueId id = (ComputerUniqueId) in.readObject();
                // Needed because the transient file comes back null after reading, and save would
                // then silently do nothing.
                id.file = file;
                return id;
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to read the identity from " + file + ", " + e, e);
            }
        }
        return create(file, Computer.generateId());
    }

    /**
     * A new identity under the given guid, written to the file (replacing the one there): the guid the authority or
     * the "guid" command hands on at a deauthorize.
     */
    public static ComputerUniqueId create(File file, long guid) {
        final ComputerUniqueId id = new ComputerUniqueId(guid);
        id.file = file;
        // Written at once, so a fresh guid is on disk before any caller changes the identity; a
        // failed write is only logged and the identity is still returned.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(id);
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to write the identity to " + file + ", " + e, e);
        }
        log.info("New identity, guid=" + id.guid);
        return id;
    }

    public long getGuid() {
        return guid;
    }

    public String getEmail() {
        return email;
    }

    public String getOrgName() {
        return orgName;
    }

    public String getUsername() {
        return username;
    }

    public synchronized DataKey getDataKey() {
        return dataKey;
    }

    /** True when the data key is known here. */
    public synchronized boolean isDataKey() {
        // A key of length zero counts as unknown, the same as null.
        return dataKey != null && dataKey.length() > 0;
    }

    public synchronized SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public synchronized Long getAuthDate() {
        return authDate;
    }

    /** The transport key pair, made (and saved) the first time it is asked for. */
    public synchronized KeyPair getTransportKeyPair() {
        // Generated once under the lock and saved at once, so the public half stays the same
        // across restarts; a generation failure throws IllegalStateException and leaves the field
        // null, so the next call tries again.
        if (transportKeyPair == null) {
            try {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance(SecurityProvider.Algoritms.PUBLIC_KEY_ALGORITHM);
                generator.initialize(SecurityProvider.Algoritms.KEY_SIZE);
                transportKeyPair = generator.generateKeyPair();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to make the transport key pair, " + e, e);
            }
            save();
        }
        return transportKeyPair;
    }

    /**
     * What an authorization gives the identity (CPService.authorize): the user's names, the authorization date and
     * the data key with how it is protected (a null key keeps a custom key held here, else leaves none); saved.
     */
    public synchronized void authorize(User user, DataKey dataKey, SecurityKeyType securityKeyType, Long authDate) {
        // A null user leaves the stored names as they are.
        if (user != null) {
            this.email = user.getEmail();
            this.username = user.getUsername();
            this.orgName = user.getOrgName();
        }
        // A null key under CustomKey keeps the key held here; a null key under AccountPassword
        // clears it, and any non-null key replaces it.
        if (dataKey != null || securityKeyType != SecurityKeyType.CustomKey) {
            this.dataKey = dataKey;
        }
        this.securityKeyType = securityKeyType;
        this.authDate = authDate;
        save();
    }

    /** The data key and its protection as the user chose them (a custom key is held here only). Saved. */
    public synchronized void setDataKey(DataKey dataKey, SecurityKeyType securityKeyType) {
        this.dataKey = dataKey;
        this.securityKeyType = securityKeyType;
        save();
    }

    /**
     * Every caller holds the lock, so fields cannot change during the write; an identity with no
     * file is not saved.
     */
    private void save() {
        if (file == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(this);
        } catch (Exception e) {
            log.log(Level.WARNING, "Unable to write the identity to " + file + ", " + e, e);
        }
    }

    /**
     * Cleans the identity (the commands "clean all" and "clean app"): with all, the identity file goes, so the next
     * start makes a new identity (a new guid); the identity holds nothing else to clean.
     */
    public void clean(boolean all) {
        // Only the file goes: this object keeps its guid and its file, so a later save writes the
        // file back.
        if (all && file != null && file.delete()) {
            log.info("Identity deleted, " + file);
        }
    }

    public void log() {
        // The data key is shown as asterisks when known, else as null.
        log.config("ComputerUniqueId.guid=" + guid + ", file=" + file + ", securityKeyType=" + securityKeyType + ", dataKey="
                + (isDataKey() ? "****" : null) + ", authDate=" + authDate);
    }

    @Override
    public String toString() {
        return "ComputerUniqueId[ guid=" + guid + " ]";
    }
}
