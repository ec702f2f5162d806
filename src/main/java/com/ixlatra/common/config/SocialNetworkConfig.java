/*
 * Keeps two config maps, one of computer settings keyed by Long and one of user settings keyed by
 * Integer, each saved under its collection and child ids. Beside them sit two transient maps that
 * hold users and computers in memory only. clear empties the config maps alone.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.renrilin.config.ConfigMap;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigCollectionId;

/**
 * This user's computers and friends as the authority keeps them, each with its settings, by guid and by user id.
 */
public class SocialNetworkConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    /**
     * Both maps are empty anonymous subclasses of ConfigMap, each with its own serialVersionUID.
     */
    @ConfigCollectionId(id = "computerConfigs", childId = "computerConfig")
    public ConfigMap<Long, ComputerConfig> computerConfigs = new ConfigMap<Long, ComputerConfig>() {
        private static final long serialVersionUID = 1L;
    };

    @ConfigCollectionId(id = "userConfigs", childId = "userConfig")
    public ConfigMap<Integer, UserConfig> userConfigs = new ConfigMap<Integer, UserConfig>() {
        private static final long serialVersionUID = 1L;
    };

    /**
     * Extra users and computers of a development setup (SocialNetworkModel adds them in the dev environment only). In
     * memory only: User and Computer are no config components, so the config XML holds no form of them.
     */
    public final transient java.util.Map<Integer, User> users = new java.util.HashMap<Integer, User>();
    /**
     * Keyed by Long like computerConfigs, while users above is keyed by Integer like userConfigs.
     */
    public final transient java.util.Map<Long, Computer> computers = new java.util.HashMap<Long, Computer>();

    /**
     * The transient users and computers maps keep their entries.
     */
    public void clear() {
        computerConfigs.clear();
        userConfigs.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ computerConfigs=" + computerConfigs + ", userConfigs=" + userConfigs + " ]";
    }
}
