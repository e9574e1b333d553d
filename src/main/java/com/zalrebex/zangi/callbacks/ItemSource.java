/*
 * Contract for a list of strings that reports whether it is active and supports membership checks
 * and removal.
 */
package com.zalrebex.zangi.callbacks;

import java.util.List;

public interface ItemSource {
    List<String> getItemList();

    boolean isActive();

    boolean containsItem(String item);

    boolean removeItem(String item);
}
