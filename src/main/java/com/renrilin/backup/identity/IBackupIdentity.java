package com.renrilin.backup.identity;

/**
 * Both the source and the target view in one; isSource and isTarget are redeclared from them.
 */
public interface IBackupIdentity extends IBackupSourceIdentity, IBackupTargetIdentity {

    public String getKey();

    public boolean isSource();

    public boolean isTarget();

    public boolean isChild();

    public Long getParentGuid();

    /** The source guid this identity backs up as, when it is not its own guid; else null. */
    public Long getSourceGuid();

    public boolean isCpc();

    public boolean isServer();

}
