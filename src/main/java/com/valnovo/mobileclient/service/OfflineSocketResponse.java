/*
 * A SocketResponse subclass that adds no fields or behavior.
 */
package com.valnovo.mobileclient.service;

import com.valnovo.mobileclient.data.SocketResponse;

public class OfflineSocketResponse extends SocketResponse {
}
