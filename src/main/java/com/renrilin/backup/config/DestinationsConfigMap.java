/*
 * A ConfigMap of DestinationConfig entries, keyed by the Long destination guid.
 */
package com.renrilin.backup.config;

import com.renrilin.config.ConfigMap;

public class DestinationsConfigMap extends ConfigMap<Long, DestinationConfig> {
    private static final long serialVersionUID = -3121768140996788384L;

}
