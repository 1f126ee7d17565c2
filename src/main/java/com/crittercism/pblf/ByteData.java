package com.crittercism.pblf;

import java.nio.charset.StandardCharsets;

/**
 * An immutable run of bytes, usually UTF-8 text.
 */
public final class ByteData {
    private final byte[] bytes;

    private ByteData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteData fromString(String text) {
        return new ByteData(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies the bytes, so later changes to the array do not show.
     */
    public static ByteData fromBytes(byte[] bytes) {
        return new ByteData(bytes.clone());
    }

    public String toText() {
        return TextBytes.decode(bytes);
    }

    public boolean isValidText() {
        return TextBytes.isValidText(bytes);
    }
}
