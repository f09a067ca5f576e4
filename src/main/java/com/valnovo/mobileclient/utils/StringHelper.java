package com.valnovo.mobileclient.utils;

/**
 * Text helpers under the name DurationFormat uses: the same members as ClientUtils.
 */
public abstract class StringHelper extends ClientUtils {
}
