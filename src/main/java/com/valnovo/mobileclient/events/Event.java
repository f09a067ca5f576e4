package com.valnovo.mobileclient.events;

/**
 * An event with a type id, a tag and a payload.
 */
public final class Event
{

    /**
     * Only the id is read when dispatching. The tag and payload are carried to listeners
     * unchanged.
     */
    private final int id;    // identifies the event type
    private final String tag;
    private final Object payload;

    /**
     * Sole constructor. All properties are final.
     * @param id The event type id
     * @param tag The event tag
     * @param payload The event payload
     */
    public Event(int id, String tag, Object payload)
    {
        this.id = id;
        this.tag = tag;
        this.payload = payload;
    }

    /**
     * Getter for the event ID
     * @return The id
     */
    public int getId()
    {
        return id;
    }

}
