package com.crittercism.pblf;

import java.util.AbstractList;
import java.util.Collection;

/**
 * A list that is mutable until its flag is cleared. The changes that AbstractList makes through
 * other methods check ensureMutable first, so a frozen list rejects them even when they would
 * change nothing.
 */
public abstract class FreezableList extends AbstractList<Object> implements Freezable {
    boolean mutable = true;

    @Override
    public boolean isMutable() {
        return mutable;
    }

    protected void ensureMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean add(Object obj) {
        ensureMutable();
        return super.add(obj);
    }

    @Override
    public boolean addAll(Collection collection) {
        ensureMutable();
        return super.addAll(collection);
    }

    @Override
    public boolean addAll(int i, Collection collection) {
        ensureMutable();
        return super.addAll(i, collection);
    }

    @Override
    public void clear() {
        ensureMutable();
        super.clear();
    }

    @Override
    public boolean remove(Object obj) {
        ensureMutable();
        return super.remove(obj);
    }

    @Override
    public boolean removeAll(Collection collection) {
        ensureMutable();
        return super.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection collection) {
        ensureMutable();
        return super.retainAll(collection);
    }
}
