/*
 * Declares a queue of SocketRequest objects with operations to add a request (optionally with
 * ids), defer it, delete it with a key, take the next one, and clear everything or one session.
 */
package com.valnovo.mobileclient.storeforward;

import com.valnovo.mobileclient.data.SocketRequest;

public interface StoreForwardQueue {

   void clear();

   void clearForSession(Long id);

   void enqueue(SocketRequest request);

   boolean enqueue(SocketRequest request, Long id, Long relatedId);

   boolean deferUntil(SocketRequest request, Long id);

   boolean tryDefer(SocketRequest request, Long id, boolean flag);

   boolean deleteWithReason(SocketRequest request, String key);

   SocketRequest dequeue();
}
