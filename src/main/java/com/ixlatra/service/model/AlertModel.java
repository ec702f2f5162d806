/*
 * Keeps alerts in a LinkedHashMap keyed by guid, so a guid appears once and iteration follows
 * arrival. Every method holds the model's lock. Adding sets newAlert, and the flag stays set until
 * clearNewAlert even after the alerts are gone; removing never touches it.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.alert.IAlert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The alerts the service keeps for the user, one per guid, in the order they came, and whether one came since the
 * user last looked at them.
 */
public class AlertModel extends Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, IAlert> alerts = new LinkedHashMap<String, IAlert>();

    private boolean newAlert;

    /**
     * Adds the alert unless one of its guid is there.
     *
     * @return true when it was added
     */
    public synchronized boolean add(IAlert alert) {
        // A duplicate guid leaves both the old alert and the flag untouched.
        if (alerts.containsKey(alert.getGuid())) {
            return false;
        }
        alerts.put(alert.getGuid(), alert);
        newAlert = true;
        return true;
    }

    /**
     * Adds the alert, replacing the one with its guid.
     *
     * @return true (the alerts changed)
     */
    public synchronized boolean addReplace(IAlert alert) {
        // A replaced alert keeps its original position, since LinkedHashMap's put on an existing
        // key keeps insertion order; the flag is set even when the same alert is put again.
        alerts.put(alert.getGuid(), alert);
        newAlert = true;
        return true;
    }

    /**
     * Removes every alert of the type.
     *
     * @return true when one was removed
     */
    public synchronized boolean removeType(Class<? extends IAlert> type) {
        // removeIf on the values view removes the entries from the map itself.
        return alerts.values().removeIf(type::isInstance);
    }

    /**
     * newAlert is left as it was; isNewDesktopAlert still turns false because the map is empty.
     */
    public synchronized void clear() {
        alerts.clear();
    }

    /**
     * True when an alert came since the user last looked at the alerts.
     */
    public synchronized boolean isNewAlert() {
        return newAlert;
    }

    /**
     * True when an alert that came since the user last looked is still there for the desktop to show.
     */
    public synchronized boolean isNewDesktopAlert() {
        // Example: an alert arrives and is removed before the user looks; isNewAlert stays true
        // but this returns false.
        return newAlert && !alerts.isEmpty();
    }

    /**
     * The user has looked at the alerts.
     */
    public synchronized void clearNewAlert() {
        newAlert = false;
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
        // The copy keeps arrival order and can be iterated without holding the lock.
        return new ArrayList<IAlert>(alerts.values());
    }
}
