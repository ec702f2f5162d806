/*
 * Persists this computer's keys through Java serialization in a file of their own. load reads a
 * saved instance or starts an empty one, and only load creates instances. save writes to a .tmp
 * file first and then moves it over the keys file, so a failure while writing leaves the old file
 * untouched. Every accessor synchronizes on the instance. decryptBackupKey rebuilds backup key 1
 * from backup key 2 once the user's data password opens it.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.SecurityKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The keys of this computer's backup, kept in their own file: the login key the authority gave, backup key 1 (the
 * data key under SecurityKey's own password, missing while only the user's data password opens it) and backup
 * key 2 (the same data key under the user's data password; private when only the user knows that password).
 */
public class ServiceKeys implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(ServiceKeys.class.getName());

    /**
     * Deserialization leaves this null, so load sets it after reading.
     */
    private transient File file;

    private SecurityKey login;
    private SecurityKey backupKey1;
    private SecurityKey backupKey2;
    private boolean privateDataPassword;

    private ServiceKeys(File file) {
        this.file = file;
    }

    /**
     * The keys saved in the file, or none when there is no file or it cannot be read.
     */
    public static ServiceKeys load(File file) {
        // Any failure to read, a wrong class included, is logged and answered with an empty
        // instance for the same file, which the next save then overwrites.
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                final ServiceKeys keys = (ServiceKeys) in.readObject();
                keys.file = file;
                return keys;
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to read the keys from " + file + ", " + e, e);
            }
        }
        return new ServiceKeys(file);
    }

    /**
     * Writes the keys to a new file that then replaces the keys file.
     */
    public synchronized void save() {
        // The temp file sits beside the keys file, so the move stays within one folder.
        final File tmp = new File(file.getPath() + ".tmp");
        try {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
                out.writeObject(this);
            }
            // The move runs only after the stream is closed, and REPLACE_EXISTING lets it
            // overwrite the previous keys file.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save the keys to " + file + ", " + e, e);
            // A failed save removes the partial temp file; the keys stay in memory and the old
            // file stays as it was.
            tmp.delete();
        }
    }

    public synchronized SecurityKey getLogin() {
        return login;
    }

    public synchronized void setLogin(SecurityKey login) {
        this.login = login;
    }

    public synchronized SecurityKey getBackupKey1() {
        return backupKey1;
    }

    public synchronized SecurityKey getBackupKey2() {
        return backupKey2;
    }

    public synchronized boolean isPrivateDataPassword() {
        return privateDataPassword;
    }

    /**
     * True when both backup keys are there, so the backup can run.
     */
    public synchronized boolean isBackupKeys() {
        // Example: with only backup key 2 this is false; after decryptBackupKey succeeds both keys
        // are set and it turns true.
        return backupKey1 != null && backupKey2 != null;
    }

    /**
     * Both keys and the flag change under one lock, so a reader never sees keys from two different
     * calls.
     */
    public synchronized void setBackupKeys(SecurityKey backupKey1, SecurityKey backupKey2, boolean privateDataPassword) {
        this.backupKey1 = backupKey1;
        this.backupKey2 = backupKey2;
        this.privateDataPassword = privateDataPassword;
    }

    /**
     * Takes the data key under a new data password.
     *
     * @return true when the key or its kind changed
     */
    public synchronized boolean setBackupKey2(SecurityKey backupKey2, boolean privateDataPassword) {
        // Objects.equals treats two nulls as equal, so setting null over null with the same flag
        // reports no change.
        final boolean changed = !java.util.Objects.equals(backupKey2, this.backupKey2) || privateDataPassword != this.privateDataPassword;
        this.backupKey2 = backupKey2;
        this.privateDataPassword = privateDataPassword;
        return changed;
    }

    /**
     * Opens backup key 2 with the user's data password and keeps the data key as backup key 1.
     *
     * @return false when there is no backup key 2 or the password does not open it
     */
    public synchronized boolean decryptBackupKey(String dataPassword) {
        if (backupKey2 == null) {
            return false;
        }
        // A null data key is answered with false and leaves backup key 1 unchanged.
        final byte[] dataKey = backupKey2.getKey(dataPassword);
        if (dataKey == null) {
            return false;
        }
        // Backup key 1 is rebuilt under SecurityKey's own password so it opens without the user's
        // password; the change stays in memory until save.
        backupKey1 = SecurityKey.buildEncryptedKey(dataKey, SecurityKey.KEY1_PASSWORD);
        return true;
    }
}
