/*
 * Holds one component's fields as parsed from the SOF3 frame header.
 */
package com.garberex.codec.jpeg;

/**
 * Frame component
 */
class FComponent
{
	int c;
	/**
	 * Taken from the high nibble of the byte after the id.
	 */
	int h;
	int v;
	int tq;
}
