/*
 * Pairs one listener with one event so EventManagerImpl can submit each delivery as its own task
 * to its thread pool.
 */
package com.valnovo.mobileclient.events;

class EventDispatchTask implements Runnable
{

    private final EventListener listener;
    private final Event event;

    public EventDispatchTask(EventListener listener, Event event){
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        listener.onEvent(event); // Invoke the event handler
    }

}
