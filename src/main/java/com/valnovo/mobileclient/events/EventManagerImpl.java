package com.valnovo.mobileclient.events;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton event manager that dispatches events to their listeners on a thread pool.
 */
public enum EventManagerImpl implements EventManager
{
    INSTANCE {

        // Listener sets are keyed by event id. Ids with no set are skipped on dispatch.
        private final ConcurrentMap<Integer, Set<EventListener>> listeners = new ConcurrentHashMap<>();
        private final ExecutorService executorService = Executors.newCachedThreadPool();

        /**
         * Allows the user to dispatch an event to all the listeners matching the
         * event's id
         * @param event The event dispatched
         */
        @Override
        public void dispatch(Event event) {
            // Collecting listeners that are listening for this id
            Set<EventListener> listenersForId = listeners.get(event.getId());
            if (listenersForId != null)
            {
                // Passing the event to each of them.
                for (EventListener l : listenersForId) {
                    // Each listener runs on its own pooled thread, so delivery order between
                    // listeners is not guaranteed and dispatch returns before they finish.
                    executorService.submit(new EventDispatchTask(l, event));
                }
            }
        }
    }
}
