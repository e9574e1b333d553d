/*
 * Wraps a HashMap and notifies its observers on every put and remove, and can also relay
 * notifications from the Observable values it holds.
 */
package com.zalrebex.zangi.core.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ObservableMap<K, V> extends ObservableBase implements Observer {
    private final HashMap<K, V> map = new HashMap<>();
    private final boolean observeValues;

    public ObservableMap(boolean observeValues) {
        this.observeValues = observeValues;
    }

    public V put(K k, V v) {
        // A null value is ignored: nothing is stored, no observer is notified, and null is
        // returned.
        if (v == null) return null;

        V prev = map.put(k, v);

        if (observeValues && v instanceof Observable) {
            Observable o = (Observable) v;
            o.addObserver(this);
        }

        // Observers receive the replaced value, or null when the key is new.
        notifyChanged(prev);

        return prev;
    }

    public Collection<V> values() {
        return map.values();
    }


    public V get(K k) {
        return map.get(k);
    }

    public V remove(K k) {
        V val = map.remove(k);

        if (observeValues && val != null && val instanceof Observable) {
            ((Observable)val).deleteObserver(this);
        }

        // Notifies even when the key was absent, passing null.
        notifyChanged(val);

        return val;
    }

    @Override
    public void update(Observable observable, Object o) {
        notifyChanged(o);
    }

    public boolean containsKey(K k) {
        return map.containsKey(k);
    }

    public int size() {
        return map.size();
    }
}
