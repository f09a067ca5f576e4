/*
 * Joins strings with a fixed separator, which is written before an entry only when the buffer
 * already holds text.
 */
package com.valnovo.mobileclient.utils;

public class DelimitedStringBuilder {
    private final StringBuffer buffer = new StringBuffer();
    private final String separator;

    public DelimitedStringBuilder(String separator) {
        this.separator = separator;
    }

    public void append(String name) {
        // The check is on buffer length, not on the count of appends, so an empty first name
        // leaves no text and the next append adds no separator.
        if (buffer.length() > 0) {
            buffer.append(separator);
        }

        buffer.append(name);
    }

    @Override public String toString() {
        return buffer.toString();
    }
}
