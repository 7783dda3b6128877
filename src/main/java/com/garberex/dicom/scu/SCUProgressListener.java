/*
 * Callback through which an SCU hands each progress event to an observer.
 */
package com.garberex.dicom.scu;

public interface SCUProgressListener
{

    public void onSCUProgress(SCUProgressEvent progressEvent);

}
