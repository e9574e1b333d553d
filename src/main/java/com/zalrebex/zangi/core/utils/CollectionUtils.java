/*
 * Static helpers that walk a collection in iteration order, either returning the first match or
 * collecting matches until told to stop; a null collection is treated as empty.
 */
package com.zalrebex.zangi.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    /**
     * A null result means no item matched, or that the matching item was itself null.
     */
    public static <T> T findFirst(Collection<T> list, ItemPredicate<T> predicate) {
        if (list != null) {
            for (T item : list) {
                if (predicate.apply(item)) return item;
            }
        }

        return null;
    }

    // Collects items with a positive mapping and stops at the first negative one.
    public static <T> List<T> filterUntil(Collection<T> list, IntMapper<T> mapper) {
        List<T> result = new ArrayList<>();

        if (list != null) {
            for (T item : list) {
                int mapped = mapper.apply(item);

                // A mapping of zero skips the item without stopping the scan.
                if (mapped > 0) {
                    result.add(item);
                } else if (mapped < 0) {
                    break;
                }
            }
        }

        return result;
    }


}
