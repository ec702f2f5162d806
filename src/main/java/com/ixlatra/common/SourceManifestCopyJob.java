/*
 * Wraps one move from a source path to a destination as a copy job whose id is the source guid.
 * The constructor adds that single task, and the error accessors read and write it at index zero,
 * so they depend on it being first. The job also carries two property sets for conflicting source
 * and destination manifests, which callers fill by copying from other Properties objects.
 */
package com.ixlatra.common;

import com.renrilin.io.CopyJob;

import java.util.Properties;

public class SourceManifestCopyJob extends CopyJob {

    private static final long serialVersionUID = -1331517170044349677L;
    private final String destination;
    private final Properties confictSourceManifestProperties = new Properties();
    private final Properties confictDestinationManifestProperties = new Properties();

    public SourceManifestCopyJob(long sourceGuid, String source, String destination) {
        super(sourceGuid);
        this.destination = destination;

        // This is the task that the error methods reach through get(0).
        CopyTask task = new CopyTask(source, destination, new Option[] { Option.MOVE });
        add(task);
    }

    /**
     * The constructor passes the guid to super as the job id, so it comes back from getId.
     */
    public long getSourceGuid() {
        return getId();
    }

    public String getDestination() {
        return destination;
    }

    public boolean isError() {
        return getTasks().get(0).isError();
    }

    public Error getError() {
        return getTasks().get(0).getError();
    }

    public void setError(Error error) {
        getTasks().get(0).setError(error);
    }

    /**
     * A null argument leaves the current entries untouched. Otherwise the entries are replaced by
     * a copy, so later changes to the argument do not reach this job. Every key must be a String
     * or the cast fails.
     */
    public void setConfictSourceManifestProperties(Properties another) {
        if (another == null) {
            return;
        }
        this.confictSourceManifestProperties.clear();
        for (Object element : another.keySet()) {
            String key = (String) element;
            String value = another.getProperty(key);
            this.confictSourceManifestProperties.setProperty(key, value);
        }
    }

    /**
     * Returns the live object, so changes made to it alter the job.
     */
    public Properties getConfictSourceManifestProperties() {
        return confictSourceManifestProperties;
    }

    public Properties getConfictDestinationManifestProperties() {
        return confictDestinationManifestProperties;
    }

    public void setConfictDestinationManifestProperties(Properties another) {
        if (another == null) {
            return;
        }
        this.confictDestinationManifestProperties.clear();
        for (Object element : another.keySet()) {
            String key = (String) element;
            String value = another.getProperty(key);
            this.confictDestinationManifestProperties.setProperty(key, value);
        }
    }

}
