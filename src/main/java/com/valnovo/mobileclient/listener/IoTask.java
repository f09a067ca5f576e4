/*
 * Unit of work that returns a value of type T and may throw IOException.
 */
package com.valnovo.mobileclient.listener;

import java.io.IOException;

public interface IoTask<T> {

    T doWork() throws IOException;
}
