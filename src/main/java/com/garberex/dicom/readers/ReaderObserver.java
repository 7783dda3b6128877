/*
 * Observer that names the event types it wants and receives them through notify().
 */
package com.garberex.dicom.readers;

public interface ReaderObserver {

    public ReaderEvent.EventType[] subscribedEvents();
    public void notify(ReaderEvent readerEvent);
}
