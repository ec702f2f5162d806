package com.renrilin.backup.identity;

/**
 * Both the source and the target view in one; isSource and isTarget are redeclared from them.
 */
public interface IBackupIdentity extends IBackupSourceIdentity, IBackupTargetIdentity {

    public String getKey();

    public boolean isSource();

    public boolean isTarget();

}
