/*
 * Checks MixedStringList, whose entries may be stored as String, ByteData or byte arrays and are
 * expected to read back as text. The tests cover how reads and getByteString change an entry's
 * stored form, how EMPTY and an unmodifiable view refuse every change while the view follows its
 * list, and how copying keeps stored forms. mixed builds a fresh fixture for each test, since
 * reads change what it holds.
 */
package com.crittercism.pblf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class MixedStringListTest {
    private static final byte[] INVALID = {(byte) 0xC3, (byte) 0x28};

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static MixedStringList mixed() {
        MixedStringList list = new MixedStringList();
        list.addAll(Arrays.asList("plain", ByteData.fromString("données"), utf8("bytes"), INVALID));
        return list;
    }

    @Test
    public void everyKindOfEntryReadsAsTextAndOnlyValidBytesAreReplaced() {
        MixedStringList list = mixed();
        assertEquals(Arrays.asList("plain", "données", "bytes", "\uFFFD("), list);
        // The list comparison above read every entry through get. After that, valid byte entries
        // are expected to be stored as Strings, and the invalid array as the very same object.
        assertEquals("données", list.getRaw(1));
        assertEquals("bytes", list.getRaw(2));
        assertSame(INVALID, list.getRaw(3));

        MixedStringList invalidData = new MixedStringList();
        invalidData.addByteString(ByteData.fromBytes(INVALID));
        assertEquals("\uFFFD(", invalidData.get(0));
        assertTrue(invalidData.getRaw(0) instanceof ByteData);
    }

    @Test
    public void getByteStringStoresItsConversion() {
        MixedStringList list = mixed();
        ByteData fromText = list.getByteString(0);
        assertSame(fromText, list.getRaw(0));
        assertSame(fromText, list.getByteString(0));
        assertEquals("plain", list.get(0));
        // Arguments run left to right, so getByteString(2) stores its ByteData before getRaw(2)
        // reads it.
        assertSame(list.getByteString(2), list.getRaw(2));
    }

    /**
     * Empty collections make addAll, removeAll and retainAll changes that would do nothing, so
     * only the list's frozen state can reject them. remove(0) takes the index overload and
     * remove("x") the Object one.
     */
    private static void assertRejectsEveryChange(final RawStringList list) {
        for (ThrowingRunnable change : Arrays.<ThrowingRunnable>asList(
                () -> list.add("x"),
                () -> list.add(0, "x"),
                () -> list.set(0, "x"),
                () -> list.remove(0),
                () -> list.remove("x"),
                () -> list.clear(),
                () -> list.addAll(Collections.emptyList()),
                () -> list.addAll(0, Collections.emptyList()),
                () -> list.removeAll(Collections.emptyList()),
                () -> list.retainAll(Collections.emptyList()),
                () -> list.addByteString(ByteData.fromString("x")))) {
            assertThrows(UnsupportedOperationException.class, change);
        }
    }

    @Test
    public void emptyAndTheViewRejectEveryChangeAndTheViewShowsLaterChanges() {
        assertRejectsEveryChange(MixedStringList.EMPTY);
        assertSame(MixedStringList.EMPTY, MixedStringList.EMPTY.unmodifiableView());

        MixedStringList list = mixed();
        RawStringList view = list.unmodifiableView();
        assertRejectsEveryChange(view);
        list.add("later");
        list.set(0, "changed");
        assertEquals(5, view.size());
        assertEquals("changed", view.get(0));
        assertEquals("later", view.get(4));
    }

    @Test
    public void copyingAnotherRawStringListKeepsItsRawEntries() {
        MixedStringList source = mixed();
        MixedStringList copy = new MixedStringList(source);
        assertSame(source.getRaw(2), copy.getRaw(2));
        assertArrayEquals(utf8("bytes"), (byte[]) source.getRaw(2));
        // Equality comes last because it reads every entry through get, which can swap a raw byte
        // array for its String.
        assertEquals(source, copy);
    }
}
