/*
 * Presents a Set<StringValue> as a Set<String>, ordered by insertion by default. StringValue
 * equality compares only the strings, so a plain and an encrypted value of the same string count
 * as one element.
 */
package com.torrotro.deployit.core;

import java.util.LinkedHashSet;
import java.util.Set;

public class SetOfStringView extends AbstractStringView<Set<StringValue>> implements Set<String> {

    public SetOfStringView() {
        this(new LinkedHashSet<>());
    }

    public SetOfStringView(Set<StringValue> wrapped) {
        super(wrapped);
    }

    /**
     * A view is returned as it is; null gives an empty view.
     */
    public static SetOfStringView from(Set<String> strings) {
        if (strings instanceof SetOfStringView) {
            return (SetOfStringView) strings;
        }
        SetOfStringView view = new SetOfStringView();
        if (strings != null) {
            view.addAll(strings);
        }
        return view;
    }

    @Override
    public SetOfStringView encrypt() {
        return new SetOfStringView(encrypted(wrapped, new LinkedHashSet<>()));
    }

    @Override
    public boolean equals(Object o) {
        // Set contract equality: same size, and every element of the other set is contained here.
        return o instanceof Set && ((Set<?>) o).size() == size() && containsAll((Set<?>) o);
    }

    @Override
    public int hashCode() {
        // Summing string hashes matches Set.hashCode, so equal sets hash alike.
        return stream().mapToInt(String::hashCode).sum();
    }
}
