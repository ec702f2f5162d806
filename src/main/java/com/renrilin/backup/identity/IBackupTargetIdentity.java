/*
 * Declares the target side of an identity: a settable version count and resume time, plus target
 * and hosted tests.
 */
package com.renrilin.backup.identity;

public interface IBackupTargetIdentity extends Identity {

    public int getNumVersions();

    public void setNumVersions(int numVersions);

    public long getResumeTime();

    public void setResumeTime(long resumeTime);

    public boolean isTarget();

    public boolean isHosted();
}
