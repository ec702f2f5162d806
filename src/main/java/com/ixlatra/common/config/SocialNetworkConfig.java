package com.ixlatra.common.config;

import com.renrilin.config.ConfigMap;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigCollectionId;

/**
 * This user's computers and friends as the authority keeps them, each with its settings, by guid and by user id.
 */
public class SocialNetworkConfig implements IConfigComponent {

    private static final long serialVersionUID = 1L;

    @ConfigCollectionId(id = "computerConfigs", childId = "computerConfig")
    public ConfigMap<Long, ComputerConfig> computerConfigs = new ConfigMap<Long, ComputerConfig>() {
        private static final long serialVersionUID = 1L;
    };

    @ConfigCollectionId(id = "userConfigs", childId = "userConfig")
    public ConfigMap<Integer, UserConfig> userConfigs = new ConfigMap<Integer, UserConfig>() {
        private static final long serialVersionUID = 1L;
    };

    public void clear() {
        computerConfigs.clear();
        userConfigs.clear();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ computerConfigs=" + computerConfigs + ", userConfigs=" + userConfigs + " ]";
    }
}
