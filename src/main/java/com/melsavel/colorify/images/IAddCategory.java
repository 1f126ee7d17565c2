/*
 * Callback that receives the index of each parsed image category, one call per index.
 */
package com.melsavel.colorify.images;

public interface IAddCategory {
    void addCategory( int position );
}
