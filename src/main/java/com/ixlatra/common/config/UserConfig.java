/*
 * Keeps per-user settings as config items and ties the map key to the userId item. getId and setId
 * read and write that item, so the id and the stored userId always match.
 */
package com.ixlatra.common.config;

import com.renrilin.config.AConfigMapComponent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.io.Serializer;

/**
 * The settings this computer keeps for a user of its social network, kept by the user's id: where the manifests of
 * that user's backups to this computer are kept, and whether that is the default place.
 */
public class UserConfig extends AConfigMapComponent<Integer> {

    private static final long serialVersionUID = 6046936911355877581L;

    @ConfigId("userId")
    public ConfigItem<Integer> userId = new ConfigItem<Integer>();

    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>();

    /**
     * Starts true, while manifestPath above starts with no value.
     */
    @ConfigId("manifestPathDefault")
    public ConfigItem<Boolean> manifestPathDefault = new ConfigItem<Boolean>(true);

    @Override
    public Integer getId() {
        return this.userId.getValue();
    }

    @Override
    public void setId(Integer id) {
        this.userId.setValue(id);
    }

    /**
     * A deep copy, to be changed without changing this one (its listeners are not copied).
     */
    @Override
    public UserConfig clone() {
        try {
            // Serializer.copy can fail with any Exception. The failure is wrapped in an unchecked
            // IllegalStateException that names this config, so callers of clone handle no checked
            // exception.
            return (UserConfig) Serializer.copy(this);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to copy " + this, e);
        }
    }

    @Override
    public String toString() {
        return "UserConfig[ userId=" + this.userId + ", manifestPath=" + this.manifestPath + ", manifestPathDefault="
                + this.manifestPathDefault + " ]";
    }
}
