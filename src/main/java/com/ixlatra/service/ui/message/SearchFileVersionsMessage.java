/*
 * A plain message asking to search the backed up files for names that match a regex, within the
 * backup chosen by BackupQueryData. The encrypted paths are opened in one of two ways: a data
 * password given as text, or a private key given as bytes. The byte[] constructor delegates to the
 * String one with a null password, so whichever constructor is used, the other secret stays null.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.messaging.message.Message;

/**
 * Searches the backed up files by a pattern.
 */
public class SearchFileVersionsMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -3711186045553447288L;

    private BackupQueryData backupQueryData;
    private String regex;
    private String dataKey;
    private byte[] privateKey;

    public SearchFileVersionsMessage() {
    }

    public SearchFileVersionsMessage(BackupQueryData backupQueryData, String regex, String dataKey) {
        this.backupQueryData = backupQueryData;
        this.regex = regex;
        this.dataKey = dataKey;
    }

    /**
     * The desktop's own data key (its bytes) to search the backup's encrypted paths with, in place of a password.
     */
    public SearchFileVersionsMessage(BackupQueryData backupQueryData, String regex, byte[] privateKey) {
        // The cast picks the String overload. A bare null would match both three-argument
        // constructors and would not compile.
        this(backupQueryData, regex, (String) null);
        this.privateKey = privateKey;
    }

    public BackupQueryData getBackupQueryData() {
        return this.backupQueryData;
    }

    public String getSearchRegex() {
        return this.regex;
    }

    /**
     * Returns the text that was passed as dataKey. It is null when the message was built with a
     * private key.
     */
    public String getDataPassword() {
        return this.dataKey;
    }

    public byte[] getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // A set data key is shown as asterisks, so the key text is not written out. A null key
        // prints as null.
        return super.toString() + "[ backupQueryData=" + this.backupQueryData + ", regex=" + this.regex + ", dataKey=" + (this.dataKey == null ? null : "********") + " ]";
    }
}
