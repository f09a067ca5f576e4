package com.valnovo.mobileclient.storeforward;

import com.valnovo.mobileclient.data.SocketRequest;

/**
 * Queue of socket requests that are held while offline and sent later, with lookups to find
 * pending duplicates by id or by key.
 */
public interface StoreForwardQueue {

   void clear();

   void removeById(Long id);

   void enqueue(SocketRequest request);

   boolean hasPending(SocketRequest request, Long id);

   boolean hasPendingFor(SocketRequest request, Long id, Long relatedId);

   boolean tryEnqueue(SocketRequest request, Long id, boolean flag);

   boolean hasPendingByKey(SocketRequest request, String key);

   SocketRequest dequeue();
}
