package com.torrotro.deployit.core;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;

/**
 * A collection of strings over a collection of StringValues, so that values can be marked as
 * secret (EncryptedStringValue) while callers see plain strings.
 */
public abstract class AbstractStringView<C extends Collection<StringValue>> extends AbstractCollection<String> {
    protected final C wrapped;

    protected AbstractStringView(C wrapped) {
        this.wrapped = wrapped;
    }

    public C getWrapped() {
        return wrapped;
    }

    /**
     * A view of the same strings, each held as an EncryptedStringValue.
     */
    public abstract AbstractStringView<C> encrypt();

    protected static <C extends Collection<StringValue>> C encrypted(Collection<StringValue> values, C into) {
        values.forEach(value -> into.add(value instanceof EncryptedStringValue ? value : new EncryptedStringValue(value.toString())));
        return into;
    }

    @Override
    public Iterator<String> iterator() {
        Iterator<StringValue> values = wrapped.iterator();
        return new Iterator<String>() {
            @Override
            public boolean hasNext() {
                return values.hasNext();
            }

            @Override
            public String next() {
                return values.next().toString();
            }

            @Override
            public void remove() {
                values.remove();
            }
        };
    }

    @Override
    public int size() {
        return wrapped.size();
    }

    @Override
    public boolean add(String value) {
        return wrapped.add(new StringValue(value));
    }
}
