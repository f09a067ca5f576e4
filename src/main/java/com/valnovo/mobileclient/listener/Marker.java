package com.valnovo.mobileclient.listener;

/**
 * Empty marker interface
 */
public interface Marker {

}
