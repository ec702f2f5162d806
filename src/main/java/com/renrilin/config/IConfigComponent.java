package com.renrilin.config;

import java.io.Serializable;

/**
 * Marks a configuration component: an object whose public fields (config items, config maps and
 * child components) make up a part of the configuration.
 */
public interface IConfigComponent extends Serializable {
}
