/*
 * Declares raw access to a string list: adding and reading ByteData, reading stored objects, and
 * unmodifiable views.
 */
package com.crittercism.pblf;

import java.util.List;

public interface RawStringList extends Freezable {
    void addByteString(ByteData byteData);

    ByteData getByteString(int i);

    Object getRaw(int i);

    List<?> toUnmodifiableList();

    RawStringList unmodifiableView();
}
