/*
 * Keeps a list of strings whose entries may be stored as String, ByteData or byte[], and converts
 * each entry as it is read: get returns a String and caches the decoded text only when it is
 * valid, while getByteString returns ByteData and caches it whenever it converts. Each mutator
 * calls ensureMutable before touching the backing list and then bumps modCount. The shared EMPTY
 * instance is published with its mutable flag already cleared.
 */
package com.crittercism.pblf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

public final class MixedStringList extends FreezableList implements RawStringList, RandomAccess {
    public static final RawStringList EMPTY;
    private static final MixedStringList EMPTY_INSTANCE;
    private final List<Object> list;

    static {
        EMPTY_INSTANCE = new MixedStringList();
        // Cleared once here, and EMPTY is this same object, so every holder of EMPTY shares one
        // frozen empty list.
        EMPTY_INSTANCE.mutable = false;
        EMPTY = EMPTY_INSTANCE;
    }

    @Override
    public final boolean isMutable() {
        return super.isMutable();
    }

    @Override
    public final void add(int i, Object obj) {
        // The cast runs before ensureMutable, so a non-String argument throws ClassCastException
        // even on a frozen list.
        String str = (String) obj;
        ensureMutable();
        this.list.add(i, str);
        this.modCount++;
    }

    @Override
    public final boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final boolean remove(Object obj) {
        return super.remove(obj);
    }

    @Override
    public final boolean removeAll(Collection collection) {
        return super.removeAll(collection);
    }

    @Override
    public final boolean retainAll(Collection collection) {
        return super.retainAll(collection);
    }

    @Override
    public final Object set(int i, Object obj) {
        String str = (String) obj;
        ensureMutable();
        // The displaced entry may still be raw, so it goes through asString before being returned.
        return asString(this.list.set(i, str));
    }

    public MixedStringList() {
        this(10);
    }

    private MixedStringList(int i) {
        this(new ArrayList<Object>(10));
    }

    public MixedStringList(RawStringList rawStringList) {
        this.list = new ArrayList<>(rawStringList.size());
        addAll(rawStringList);
    }

    private MixedStringList(ArrayList<Object> arrayList) {
        this.list = arrayList;
    }

    @Override
    public final int size() {
        return this.list.size();
    }

    @Override
    public final boolean addAll(Collection collection) {
        return addAll(size(), collection);
    }

    @Override
    public final boolean addAll(int i, Collection collection) {
        ensureMutable();
        if (collection instanceof RawStringList) {
            // A RawStringList is read through its unmodifiable raw view, so its ByteData and
            // byte[] entries are copied as stored instead of being decoded to String first.
            collection = ((RawStringList) collection).toUnmodifiableList();
        }
        boolean changed = this.list.addAll(i, collection);
        // modCount is bumped even when the collection was empty and nothing was added.
        this.modCount++;
        return changed;
    }

    @Override
    public final void clear() {
        ensureMutable();
        this.list.clear();
        this.modCount++;
    }

    @Override
    public final void addByteString(ByteData byteData) {
        ensureMutable();
        this.list.add(byteData);
        this.modCount++;
    }

    @Override
    public final Object getRaw(int i) {
        return this.list.get(i);
    }

    @Override
    public final ByteData getByteString(int i) {
        Object obj = this.list.get(i);
        ByteData byteData = obj instanceof ByteData ? (ByteData) obj
                : obj instanceof String ? ByteData.fromString((String) obj) : ByteData.fromBytes((byte[]) obj);
        // Only a converted entry is written back, so after this a String or byte[] entry reads as
        // ByteData through getRaw; this write-back neither calls ensureMutable nor changes
        // modCount.
        if (byteData == obj) {
            return byteData;
        }
        this.list.set(i, byteData);
        return byteData;
    }

    private static String asString(Object obj) {
        // Decodes the same way get does, but caches nothing; set and remove use it for entries
        // that are leaving the list.
        return obj instanceof String ? (String) obj
                : obj instanceof ByteData ? ((ByteData) obj).toText() : TextBytes.decode((byte[]) obj);
    }

    @Override
    public final List<?> toUnmodifiableList() {
        // A live read-only view of the backing list, so it shows the raw stored objects and any
        // later changes.
        return Collections.unmodifiableList(this.list);
    }

    @Override
    public final RawStringList unmodifiableView() {
        // A frozen list is already read-only and is returned itself; a mutable one gets a wrapper
        // built around this instance.
        return isMutable() ? new UnmodifiableMixedStringList(this) : this;
    }

    @Override
    public final Object remove(int i) {
        ensureMutable();
        Object removed = this.list.remove(i);
        this.modCount++;
        return asString(removed);
    }

    @Override
    public final Object get(int i) {
        Object obj = this.list.get(i);
        String str;
        if (obj instanceof String) {
            return obj;
        }
        // Decoded values replace the stored entry only when the source bytes were valid text
        if (obj instanceof ByteData) {
            ByteData byteData = (ByteData) obj;
            str = byteData.toText();
            if (!byteData.isValidText()) {
                return str;
            }
        } else {
            byte[] bytes = (byte[]) obj;
            str = TextBytes.decode(bytes);
            if (!TextBytes.isValidText(bytes)) {
                return str;
            }
        }
        // Example: a byte[] entry holding valid text is decoded, stored back as a String, and the
        // next get on that index returns at once without decoding.
        this.list.set(i, str);
        return str;
    }
}
