package com.zalrebex.zangi.items;

import java.util.Objects;

/**
 * A named row, e.g. a language in the language list; equal names hash alike, so the list's
 * row ids stay stable.
 */
public class NameItem {
    private final String name;

    public NameItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by name only; two items with null names are equal, and both hash to 0.
        return o instanceof NameItem && Objects.equals(name, ((NameItem) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
