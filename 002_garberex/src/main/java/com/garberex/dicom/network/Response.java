package com.garberex.dicom.network;

/**
 * Represents the 'Response' Pdu from a SCP. 
 * 
 *
 */
public  abstract class Response implements Pdu,ULServiceMessage {

}
