/*
 * Wraps a received association reject, exposing its result, source and reason; the message is the
 * reject's string form.
 */
package com.garberex.dicom.scu;

import com.garberex.dicom.network.Reject;

public class RejectException extends SCUException {

	private Reject reject;

	public RejectException(Reject reject) {
		super(reject.toString());
		this.reject = reject;
	}

	public int getResult() {
		return reject.getResult();
	}

	public int getSource() {
		return reject.getSource();
	}

	public int getReason() {
		return reject.getReason();
	}
}
