package com.crittercism.pblf;

import java.util.List;
import java.util.RandomAccess;

/**
 * A read-only view of a MixedStringList. Reads pass through, so later changes to the list show;
 * every change through the view is rejected.
 */
public final class UnmodifiableMixedStringList extends FreezableList implements RawStringList, RandomAccess {
    private final MixedStringList list;

    public UnmodifiableMixedStringList(MixedStringList list) {
        this.list = list;
        this.mutable = false;
    }

    @Override
    public Object get(int i) {
        return list.get(i);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public void addByteString(ByteData byteData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteData getByteString(int i) {
        return list.getByteString(i);
    }

    @Override
    public Object getRaw(int i) {
        return list.getRaw(i);
    }

    @Override
    public List<?> toUnmodifiableList() {
        return list.toUnmodifiableList();
    }

    @Override
    public RawStringList unmodifiableView() {
        return this;
    }
}
