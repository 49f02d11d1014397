package com.zalnenor.android.min;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to group objects by certain criteria.
 */
public final class CollectionGrouper {

    /**
     * Group the given objects in a map by a key provided by the given mapper.
     *
     * @param objects           Input.
     * @param classifier        Mapper returning a key to group by for a given element of the input set.
     * @param <K>               Key type.
     * @param <O>               Value type.
     * @return New map, grouped by the given classifier.
     */
    @NonNull
    public static <K, O> Map<K, Collection<O>> groupBy(@NonNull Collection<O> objects,
                                                       @NonNull Mapper<O, K> classifier) {
        // The identity mapper makes this check a plain null test on the element itself.
        final Mapper<O, O> notNullFilter = object -> object;
        final Map<K, Collection<O>> result = new HashMap<>();
        for (O object : objects) {
            // skip null objects
            if (notNullFilter.apply(object) == null) {
                continue;
            }

            // get classifier for object
            final K key = classifier.apply(object);
            // Elements whose classifier returns null are dropped instead of being grouped under a
            // null key.
            if (key == null) {
                continue;
            }

            // add object to correct sublist
            Collection<O> elements = result.get(key);
            if (elements == null) {
                // Each group keeps the input iteration order and keeps duplicates. For example,
                // [a1, b1, a2] grouped by first letter gives {a: [a1, a2], b: [b1]}. Empty input
                // gives an empty map.
                elements = new ArrayList<>();
                result.put(key, elements);
            }

            elements.add(object);
        }

        return result;
    }

}
