package com.renrilin.backup.retention;

import com.renrilin.archive.IBasicVersion;
import com.renrilin.backup.config.RetentionPolicyConfig;
import com.renrilin.io.path.FileId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Which versions of a file an archive keeps. A source sends its policy to the destination with its backup paths;
 * archive maintenance removes what the policy does not keep.
 */
public interface RetentionPolicy extends Serializable {

    /**
     * @param allVersions all versions of the file, oldest first
     * @return the versions to remove
     */
    <V extends IBasicVersion> Collection<V> getVersionsToRemove(FileId fileId, ArrayList<V> allVersions);

    /**
     * @param latestVersion the latest version of a deleted file
     * @return true when the deleted file is to be removed from the archive
     */
    <V extends IBasicVersion> boolean shouldRemovedDeletedFile(V latestVersion);

    /**
     * @return when the policy was last changed
     */
    long getLastModified();

    /**
     * @return a policy built from the configuration
     */
    RetentionPolicy fromConfig(RetentionPolicyConfig config);
}
