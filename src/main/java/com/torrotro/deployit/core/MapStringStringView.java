/*
 * Presents a Map<String, StringValue> as a Map<String, String>. AbstractMap derives get,
 * containsKey, remove, size and iteration from entrySet, whose entries turn each value into its
 * string as they are read, so lookups walk the entries one by one. put stores the string as a new
 * plain StringValue. The default LinkedHashMap backing keeps insertion order.
 */
package com.torrotro.deployit.core;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of strings over a map of StringValues; see AbstractStringView.
 */
public class MapStringStringView extends AbstractMap<String, String> {
    private final Map<String, StringValue> wrapped;

    public MapStringStringView() {
        this(new LinkedHashMap<>());
    }

    public MapStringStringView(Map<String, StringValue> wrapped) {
        this.wrapped = wrapped;
    }

    /**
     * A view is returned as it is; null gives an empty view.
     */
    public static MapStringStringView from(Map<String, String> map) {
        // The same object comes back, not a copy.
        if (map instanceof MapStringStringView) {
            return (MapStringStringView) map;
        }
        MapStringStringView view = new MapStringStringView();
        if (map != null) {
            view.putAll(map);
        }
        return view;
    }

    public Map<String, StringValue> getWrapped() {
        return wrapped;
    }

    /**
     * A view of the same entries, each value held as an EncryptedStringValue.
     */
    public MapStringStringView encrypt() {
        Map<String, StringValue> encrypted = new LinkedHashMap<>();
        // Keys and their order are kept, values already encrypted are reused, and the original map
        // is not changed.
        wrapped.forEach((key, value) -> encrypted.put(key, value instanceof EncryptedStringValue ? value : new EncryptedStringValue(value.toString())));
        return new MapStringStringView(encrypted);
    }

    @Override
    public String put(String key, String value) {
        // An encrypted value under the key is replaced by a plain one; null comes back when the
        // key was absent.
        StringValue previous = wrapped.put(key, new StringValue(value));
        return previous == null ? null : previous.toString();
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        return new AbstractSet<Entry<String, String>>() {
            @Override
            public Iterator<Entry<String, String>> iterator() {
                Iterator<Entry<String, StringValue>> entries = wrapped.entrySet().iterator();
                return new Iterator<Entry<String, String>>() {
                    @Override
                    public boolean hasNext() {
                        return entries.hasNext();
                    }

                    @Override
                    public Entry<String, String> next() {
                        Entry<String, StringValue> entry = entries.next();
                        // Entries are immutable, so setValue on them throws
                        // UnsupportedOperationException.
                        return new SimpleImmutableEntry<>(entry.getKey(), entry.getValue().toString());
                    }

                    @Override
                    public void remove() {
                        // AbstractMap's remove and clear go through this iterator, so they change
                        // the wrapped map.
                        entries.remove();
                    }
                };
            }

            @Override
            public int size() {
                return wrapped.size();
            }
        };
    }
}
