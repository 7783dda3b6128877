package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.tool.StringTool;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Implementation Class UID item 0x52: a type byte, a reserved byte, a 2-byte length, then the UID
 * bytes.
 */
class ImplementationClassUidItem extends PduItem {
	private int itemType = 0x52;

	private String implementationClassUid;

	public ImplementationClassUidItem() {
	}

	public ImplementationClassUidItem(String icuid) {
		implementationClassUid = icuid;
	}

	/**
	 * Returns the size in bytes of the whole item.
	 */
	public int getSize() {
		// For example, a 28-character UID gives 32 bytes. This equals the written size only while
		// each character encodes to one byte.
		return 4 + implementationClassUid.length();
	}

	/**
	 * Returns the implementation class UID as a string.
	 */
	public String getImplementationClassUid() {
		return implementationClassUid;
	}

	/**
	 * Writes this Implementation Class UID item to the given stream.
	 */
	public void write(DataOutputStream dos) throws IOException {
		// write the itemtype
		dos.write(itemType);

		// write reserved byte
		dos.write(0x00);

		// write Implementation ClassUID length
		dos.writeChar(implementationClassUid.length());

		// write the ClassUID
		dos.write(implementationClassUid.getBytes());
	}

	/**
	 * Reads an Implementation Class UID item from the given stream.
	 */
	public int read(DataInputStream din) throws IOException,
			IllegalValueException {
		// read itemtype and check it
		if (din.read() != itemType)
			throw new IllegalValueException(
					"itemtype field of received Implementation Class UID Item "
							+ " not " + this.itemType);

		// read the reserved byte
		din.read();

		// read the itemlength as short
		char len = din.readChar();

		// read the name of this implementation classuid
		byte uidBytes[] = new byte[len];

		din.readFully(uidBytes);

		uidBytes = StringTool.trimZeros(uidBytes);

		implementationClassUid = new String(uidBytes);

		// Bytes consumed come from the declared length, not the trimmed string, so the caller
		// stays aligned with the stream.
		return len + 4;
	}
}
