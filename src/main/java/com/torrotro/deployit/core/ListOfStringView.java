/*
 * Presents a List<StringValue> as a List<String>. Reads turn each element into its string, and
 * writes wrap the string in a new plain StringValue, so the wrapped list changes with the view.
 * Every index-based method is passed to an inner AbstractList adapter over the same list, which
 * supplies list iterators, sublists, indexOf and list equality. Size, iteration and appending come
 * from AbstractStringView.
 */
package com.torrotro.deployit.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public class ListOfStringView extends AbstractStringView<List<StringValue>> implements List<String> {

    /**
     * Holds no elements of its own; its get, set, add, remove and size make AbstractList fully
     * modifiable over the wrapped list.
     */
    private final List<String> strings = new AbstractList<String>() {
        @Override
        public String get(int index) {
            return wrapped.get(index).toString();
        }

        @Override
        public String set(int index, String value) {
            // Overwriting an EncryptedStringValue leaves a plain StringValue in its place; the old
            // value is returned as its string.
            return wrapped.set(index, new StringValue(value)).toString();
        }

        @Override
        public void add(int index, String value) {
            wrapped.add(index, new StringValue(value));
        }

        @Override
        public String remove(int index) {
            return wrapped.remove(index).toString();
        }

        @Override
        public int size() {
            return wrapped.size();
        }
    };

    public ListOfStringView() {
        this(new ArrayList<>());
    }

    public ListOfStringView(List<StringValue> wrapped) {
        super(wrapped);
    }

    /**
     * A view is returned as it is; null gives an empty view.
     */
    public static ListOfStringView from(List<String> strings) {
        // The same object comes back, not a copy, so later changes through it reach the caller's
        // list.
        if (strings instanceof ListOfStringView) {
            return (ListOfStringView) strings;
        }
        ListOfStringView view = new ListOfStringView();
        if (strings != null) {
            view.addAll(strings);
        }
        return view;
    }

    @Override
    public ListOfStringView encrypt() {
        // The original view is left as it is, and values already encrypted are reused rather than
        // wrapped again.
        return new ListOfStringView(encrypted(wrapped, new ArrayList<>()));
    }

    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
        return strings.addAll(index, c);
    }

    @Override
    public String get(int index) {
        return strings.get(index);
    }

    @Override
    public String set(int index, String element) {
        return strings.set(index, element);
    }

    @Override
    public void add(int index, String element) {
        strings.add(index, element);
    }

    @Override
    public String remove(int index) {
        return strings.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return strings.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return strings.lastIndexOf(o);
    }

    @Override
    public ListIterator<String> listIterator() {
        return strings.listIterator();
    }

    @Override
    public ListIterator<String> listIterator(int index) {
        return strings.listIterator(index);
    }

    @Override
    public List<String> subList(int fromIndex, int toIndex) {
        return strings.subList(fromIndex, toIndex);
    }

    @Override
    public boolean equals(Object o) {
        // Uses AbstractList equality: equal to any List holding the same strings in the same
        // order.
        return strings.equals(o);
    }

    @Override
    public int hashCode() {
        return strings.hashCode();
    }
}
