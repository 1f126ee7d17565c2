/*
 * Turns UTF-8 bytes into text in two ways: decode always yields a String, while isValidText only
 * reports whether the bytes decode strictly.
 */
package com.crittercism.pblf;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;

/**
 * UTF-8 text held as bytes.
 */
final class TextBytes {

    private TextBytes() {
    }

    /**
     * Malformed sequences become U+FFFD.
     */
    static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static boolean isValidText(byte[] bytes) {
        try {
            // A fresh decoder reports malformed input by throwing rather than replacing it, which
            // sends bad bytes to the catch.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
}
