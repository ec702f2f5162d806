/*
 * lock counts the caller as a user under the map's monitor before it waits on the key's lock, so
 * the entry cannot be removed while a thread is between those two steps. Closing the AcquiredLock
 * unlocks first and then decrements the count. The last user removes the entry, so the map holds
 * only keys that are in use.
 */
package com.renrilin.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One reentrant lock per key, made on first use and dropped again when no thread holds or waits for it. The lock is
 * taken with lock(key) and given back by closing the returned AcquiredLock (try-with-resources).
 */
public class KeyedLocker<K> {

    private final Map<K, Entry> locks = new HashMap<>();

    private static final class Entry {
        private final ReentrantLock lock = new ReentrantLock();
        private int users;
    }

    /**
     * Blocks until this thread holds the key's lock.
     */
    public AcquiredLock lock(K key) {
        final Entry entry;
        synchronized (locks) {
            entry = locks.computeIfAbsent(key, k -> new Entry());
            entry.users++;
        }
        // Taken outside the map's monitor, so waiting for one key never blocks lock calls for
        // other keys.
        entry.lock.lock();
        return () -> {
            entry.lock.unlock();
            synchronized (locks) {
                if (--entry.users == 0) {
                    locks.remove(key);
                }
            }
        };
    }

    /**
     * @return whether some thread holds the key's lock now
     */
    public boolean isLocked(K key) {
        synchronized (locks) {
            Entry entry = locks.get(key);
            return entry != null && entry.lock.isLocked();
        }
    }
}
