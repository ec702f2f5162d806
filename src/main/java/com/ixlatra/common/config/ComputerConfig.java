/*
 * An entry of an AConfigMapComponent keyed by Long: getId and setId read and write the guid item,
 * so the map key and the guid field are one value. The defaults are a manifest path at the default
 * place, an allotment of -1 and a resume time of 0.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.io.Serializer;

/**
 * The settings this computer keeps for another computer of its social network, kept by the computer's guid: where
 * the manifest of its backups to this computer is kept (and whether that is the default place), the space this
 * computer gives it, and when a paused backup to it resumes.
 */
public class ComputerConfig extends AConfigMapComponent<Long> {

    private static final long serialVersionUID = 1041216047032601112L;

    @ConfigId("guid")
    public ConfigItem<Long> guid = new ConfigItem<Long>();

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(true);

    /** bytes, null when not set */
    @ConfigId("allocatedCapacity")
    public ConfigItem<Long> allocatedCapacity = new ConfigItem<Long>(-1L); // -1: no allotment (CapacityManager)

    /** ms, 0 when the backup is not paused */
    @ConfigId("resumeTime")
    public ConfigItem<Long> resumeTime = new ConfigItem<Long>(0L);

    @Override
    public Long getId() {
        return this.guid.getValue();
    }

    @Override
    public void setId(Long id) {
        // Changing the id rewrites the guid item, so it also changes what toString and getId
        // report.
        this.guid.setValue(id);
    }

    /**
     * A deep copy, to be changed without changing this one (its listeners are not copied).
     */
    @Override
    public ComputerConfig clone() {
        try {
            // Any exception from Serializer.copy is wrapped in IllegalStateException, so clone
            // throws nothing checked and callers need no try block.
            return (ComputerConfig) Serializer.copy(this);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to copy " + this, e);
        }
    }

    @Override
    public String toString() {
        // Lists all five items in declaration order, each through its own toString.
        return "ComputerConfig[ guid=" + this.guid + ", manifestPath=" + this.manifestPath + ", manifestPathDefault="
                + this.manifestPathDefault + ", allocatedCapacity=" + this.allocatedCapacity + ", resumeTime="
                + this.resumeTime + " ]";
    }
}
