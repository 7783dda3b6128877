/*
 * Memberless abstract base for messages that are both PduMessage and ULServiceMessage.
 */
package com.garberex.dicom.network;

public abstract class Response
	implements PduMessage, ULServiceMessage
	{
	}
