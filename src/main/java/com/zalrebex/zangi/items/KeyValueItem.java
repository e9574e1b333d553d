package com.zalrebex.zangi.items;

/**
 * A key with its value, e.g. an image file's path (key) and the id it is picked by (value);
 * items sort by key.
 */
public class KeyValueItem implements Comparable<KeyValueItem> {
    private final String key;
    private final String value;

    public KeyValueItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(KeyValueItem other) {
        // A null key sorts before every non-null key, and two null keys compare equal; values are
        // never compared.
        if (key == null) {
            return other.key == null ? 0 : -1;
        }
        return other.key == null ? 1 : key.compareTo(other.key);
    }
}
