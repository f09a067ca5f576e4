package com.valnovo.mobileclient.events;

/**
 * Dispatches events to their listeners.
 */
public interface EventManager
{

    /**
     * Dispatches the event to the listeners registered for its id.
     *
     * @param event The event to dispatch
     */
    void dispatch(Event event);

}
