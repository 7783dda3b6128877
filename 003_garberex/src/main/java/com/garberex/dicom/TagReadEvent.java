package com.garberex.dicom;

import java.io.InputStream;
import java.util.EventObject;

/**
 * This class represents an event that indicates that a tag has been read from
 * the input stream. The <code>dataReadStatus</code> property can be set to
 * indicate if the data was read or must be skipped, and the
 * <code>stopReading</code> property can be set to request that reading stops.
 */
public class TagReadEvent extends EventObject {

	/**
	 * dataReadStatus value <code>READ_TAG_DATA</code>, which is the default
	 * value for the dataReadStatus.
	 */
	public static final int READ_TAG_DATA = 0;

	/**
	 * dataReadStatus value <code>SKIP_TAG_DATA</code>, skipping the data of
	 * this tag.
	 */
	public static final int SKIP_TAG_DATA = 1;

	/**
	 * dataReadStatus value <code>SKIP_TAG</code>, skipping the complete tag.
	 */
	public static final int SKIP_TAG = 2;

	/**
	 * dataReadStatus value <code>NEXT_TAG</code>, continuing with the next
	 * tag.
	 */
	public static final int NEXT_TAG = 3;

	private InputStream inputStream;
	private int group;
	private int element;
	private int vrType;
	private int length;
	/**
	 * A listener that changes nothing leaves the tag read normally and parsing going on.
	 */
	private int dataReadStatus = READ_TAG_DATA;
	private boolean stopReading = false;

	/**
	 * Package-private, so listeners outside this package receive events but cannot create them.
	 */
	TagReadEvent(Object source, int group, int element, int vrType, int length,
			InputStream inputStream) {
		super(source);
		this.inputStream = inputStream;
		this.group = group;
		this.element = element;
		this.vrType = vrType;
		this.length = length;
	}

	/**
	 * Returns the <code>DicomObject</code> that keeps track of the DICOM
	 * elements read.
	 * 
	 * @return The DicomObject that keeps track of the DICOM elements read.
	 */
	public DicomObject getDicomObject() {
		// The source must be a DicomObject, or this cast throws ClassCastException.
		return (DicomObject) getSource();
	}

	/**
	 * Returns the group number of the current element of this
	 * <code>TagReadEvent</code>.
	 * 
	 * @return The group number of the current element.
	 */
	public int getGroup() {
		return group;
	}

	/**
	 * Returns the element number of the current element of this
	 * <code>TagReadEvent</code>.
	 * 
	 * @return The element number of the current element.
	 */
	public int getElement() {
		return element;
	}

	/**
	 * Returns the VR type for this <code>TagReadEvent</code>. See
	 * <code>DDict</code> for the numerical constants and their meanings.
	 * 
	 * @return The VR type as one of the numerical constants defined in
	 *         <code>DDict</code>.
	 * @see DDict
	 */
	public int getVRType() {
		return vrType;
	}

	/**
	 * Returns the length of the data field related to this <code>TagReadEvent</code>.
	 * 
	 * @return The length of the data field.
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Returns the <code>InputStream</code> which is the source of the data
	 * for which this <code>TagReadEvent</code> is fired. If the data for this
	 * <code>TagReadEvent</code> is to be read, it must be read from this
	 * <code>InputStream</code>.
	 * <p>
	 * <b>Warning:</b> care must be taken to read at most
	 * <code>getLength()</code> bytes from this stream.
	 * 
	 * @return The <code>InputStream</code> which should be used to read the
	 *         data.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Returns the dataReadStatus of this <code>TagReadEvent</code>.
	 * 
	 * @return The dataReadStatus of this <code>TagReadEvent</code>.
	 */
	public int getDataReadStatus() {
		return dataReadStatus;
	}

	/**
	 * Sets the dataReadStatus for this <code>TagReadEvent</code>.
	 * <p>
	 * The possible values are <code>READ_TAG_DATA</code>,
	 * <code>SKIP_TAG_DATA</code>, <code>SKIP_TAG</code> and
	 * <code>NEXT_TAG</code>.
	 * 
	 * @param dataReadStatus
	 *            The new read status.
	 * @throws IllegalArgumentException
	 *             if the value is not one of the known statuses.
	 */
	public void setDataReadStatus(int dataReadStatus) {
		// Only the contiguous range READ_TAG_DATA..NEXT_TAG is accepted. A new status must extend
		// that range, or this check has to change.
		if ((dataReadStatus < READ_TAG_DATA) || (dataReadStatus > NEXT_TAG)) {
			throw new IllegalArgumentException("unknown dataReadStatus: " + dataReadStatus);
		}
		this.dataReadStatus = dataReadStatus;
	}

	/**
	 * Returns the stopReading property. When true further parsing will be
	 * terminated. Default value: false.
	 * 
	 * @return The stopReading property.
	 */
	public boolean isStopReading() {
		return stopReading;
	}

	/**
	 * Sets the stopReading property. When true further parsing will be
	 * terminated. Default value: false.
	 * 
	 * @param stopReading
	 *            The new stopReading property value.
	 */
	public void setStopReading(boolean stopReading) {
		this.stopReading = stopReading;
	}

}
