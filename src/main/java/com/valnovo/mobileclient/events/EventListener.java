package com.valnovo.mobileclient.events;

/**
 * Receives dispatched events.
 */
public interface EventListener
{

    /**
     * Called when an event this listener is registered for is dispatched.
     *
     * @param event The dispatched event
     */
    void onEvent(Event event);

}
