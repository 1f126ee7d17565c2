package com.crittercism.pblf;

import java.util.List;

/**
 * A list that can be frozen: once it is not mutable, every change to it is rejected.
 */
public interface Freezable extends List<Object> {
    boolean isMutable();
}
