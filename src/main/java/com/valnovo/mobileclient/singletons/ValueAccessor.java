/*
 * Generic contract for setting and reading a single value of type T.
 */
package com.valnovo.mobileclient.singletons;

public interface ValueAccessor<T> {
    void setValue(T value);
    T getValue();
}
