package com.ixlatra.service.model;

import com.ixlatra.common.alert.IAlert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The alerts the service keeps for the user, one per guid, in the order they came.
 */
public class AlertModel extends Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, IAlert> alerts = new LinkedHashMap<String, IAlert>();

    /**
     * Adds the alert, replacing the one with its guid.
     *
     * @return true (the alerts changed)
     */
    public synchronized boolean addReplace(IAlert alert) {
        alerts.put(alert.getGuid(), alert);
        return true;
    }

    /**
     * @return true when an alert of the guid was there
     */
    public synchronized boolean remove(String guid) {
        return alerts.remove(guid) != null;
    }

    public synchronized IAlert get(String guid) {
        return alerts.get(guid);
    }

    public synchronized List<IAlert> list() {
        return new ArrayList<IAlert>(alerts.values());
    }
}
