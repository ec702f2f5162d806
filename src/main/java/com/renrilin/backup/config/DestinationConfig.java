/*
 * Identity is the destination guid alone: equals and hashCode use only id. Two entries with the
 * same guid count as one in sets and maps, and the no-argument constructor leaves id null until
 * setId runs.
 */
package com.renrilin.backup.config;

import com.renrilin.config.AConfigMapComponent;

/**
 * A destination of a backup set, kept in the set's destinations by the destination's guid.
 */
public class DestinationConfig extends AConfigMapComponent<Long> {

    private static final long serialVersionUID = 1L;

    private Long id;

    /** For reading from the configuration. */
    public DestinationConfig() {
    }

    public DestinationConfig(Long destinationGuid) {
        this.id = destinationGuid;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals makes two configs with null ids equal instead of throwing.
        return o instanceof DestinationConfig && java.util.Objects.equals(((DestinationConfig) o).id, id);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "DestinationConfig[" + id + "]";
    }
}
