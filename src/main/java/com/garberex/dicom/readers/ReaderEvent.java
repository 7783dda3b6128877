/*
 * Base for reader events; each event carries the type that observers subscribe to.
 */
package com.garberex.dicom.readers;

public abstract class ReaderEvent {

    public enum EventType {FRAGMENT_EVENT};

    private EventType                   eventType;

    ReaderEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }
}
