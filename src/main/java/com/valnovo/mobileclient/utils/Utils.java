package com.valnovo.mobileclient.utils;

/**
 * Dialog helpers under the name the dialogs use: the same members as ClientUtils.
 */
public abstract class Utils extends ClientUtils {
}
