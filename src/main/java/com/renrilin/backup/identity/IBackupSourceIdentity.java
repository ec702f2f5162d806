/*
 * Declares the source side of an identity: a settable manifest path, an allotted amount set
 * together with a flag, and a source test.
 */
package com.renrilin.backup.identity;

public interface IBackupSourceIdentity extends Identity {

    public String getManifestPath();

    public void setManifestPath(String remoteManifestPath);

    public long getAllotted();

    public boolean isAllottedForAllRelated();

    public void setAllotted(long allotted, boolean same);

    public boolean isSource();
}
