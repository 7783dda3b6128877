/*
 * Base for reader observers that fixes, at construction, the non-empty set of event types the
 * observer listens to and returns it from subscribedEvents().
 */
package com.garberex.dicom.readers;

public abstract class BaseReaderObserver implements ReaderObserver {

    private ReaderEvent.EventType[]             subscribedEvents;


    public BaseReaderObserver(ReaderEvent.EventType... subscribedEvents) {
        // Rejects a null or empty list, so every observer subscribes to at least one event type.
        if (subscribedEvents == null || subscribedEvents.length == 0) {
            throw new IllegalArgumentException(
                        "ReaderEvent.EventType array cannot be null " 
                        + "or zero length");
        }
        this.subscribedEvents = subscribedEvents;
    }

    @Override
    public ReaderEvent.EventType[] subscribedEvents() {
        return subscribedEvents;
    }
}
