package com.ixlatra.service;

import com.ixlatra.common.Computer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This computer's identity: the guid it is known by to its peers and the authority, kept in the identity file so
 * that it stays the same from one start to the next.
 */
public class ComputerUniqueId implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ComputerUniqueId.class.getName());

    private final long guid;

    /** The user's email, organisation and username as the authority gave them at the last authorization (else null). */
    private String email;
    private String orgName;
    private String username;

    /** The identity file it was read from or written to. */
    private transient File file;

    private ComputerUniqueId(long guid) {
        this.guid = guid;
    }

    /**
     * The identity kept in the file; a new one (with a new guid), written to the file, when there is none.
     */
    public static ComputerUniqueId load(File file) {
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                final ComputerUniqueId id = (ComputerUniqueId) in.readObject();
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

    /**
     * Cleans the identity (the commands "clean all" and "clean app"): with all, the identity file goes, so the next
     * start makes a new identity (a new guid); the identity holds nothing else to clean.
     */
    public void clean(boolean all) {
        if (all && file != null && file.delete()) {
            log.info("Identity deleted, " + file);
        }
    }

    public void log() {
        log.config("ComputerUniqueId.guid=" + guid + ", file=" + file);
    }

    @Override
    public String toString() {
        return "ComputerUniqueId[ guid=" + guid + " ]";
    }
}
