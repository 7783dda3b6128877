/*
 * Encodes and decodes one presentation context item of an association request. A caller either
 * builds it from an id, an abstract syntax item and transfer syntax items and then calls write, or
 * makes an empty item and calls read, which fills all three from the stream. The header length and
 * getLength both come from itemlengthPresCxtItem, which adds up the nested items' getLength
 * values.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the Presentation Context Item as
 * defined in DICOM standard, part 8: network communication support.
 *
 */
class PresentationContextItem {

	/**
	 * presentation context id (coupled with a abstract syntax)
	 */
	private int id;

	/**
	 * the itemtype
	 */
	private byte itemtype = 0x20;

	/**
	 * list of transfer syntax items
	 */
	private List<TransferSyntaxItem> traitems;

	/**
	 * the abstract syntax item
	 */
	private AbstractSyntaxItem absitem;

	/**
	 * Default constructor.
	 */
	public PresentationContextItem() {
	}

	public PresentationContextItem(int id, AbstractSyntaxItem absitem, List<TransferSyntaxItem> traitems) {
		this.id = id;
		this.absitem = absitem;
		this.traitems = traitems;
	}

	public int getID() {
		return id;
	}

	public int getLength() {
		return 4 + itemlengthPresCxtItem();
	}

	public AbstractSyntaxItem getAbstractSyntaxItem() {
		return absitem;
	}

	public List<TransferSyntaxItem> getTransferSyntaxes() {
		return traitems;
	}

	public void addTransferSyntaxItem(TransferSyntaxItem traitem) {
		traitems.add(traitem);
	}

	/**
	 * Counts the body after the 4-byte header: 4 bytes of id and reserved bytes, then the nested
	 * items. For example, an abstract syntax of 20 and two transfer syntaxes of 24 give 72, so
	 * getLength gives 76.
	 */
	private int itemlengthPresCxtItem() {
		int length = 4;
		length += absitem.getLength();

		for (int j = 0; j < traitems.size(); j++) {
			TransferSyntaxItem traitem = traitems.get(j);
			length += traitem.getLength();
		}

		return length;
	}

	public void write(DataOutputStream out) throws IOException {
		out.write(itemtype);
		out.write(0);
		out.writeChar(itemlengthPresCxtItem());
		out.write(id);
		out.write(0);
		out.write(0);
		out.write(0);
		absitem.write(out);
		for (int i = 0; i < traitems.size(); i++) {
			TransferSyntaxItem traitem = traitems.get(i);
			traitem.write(out);
		}
	}

	int read(DataInputStream din) throws IOException, IllegalValueException {
		int b = din.read();

		if (b != itemtype) {
			throw new IllegalValueException("wrong item type of presentation context item");
		}
		din.read();
		int length = din.readChar();
		int length2 = length;
		id = din.read();
		din.read();
		din.read();
		din.read();
		length -= 4;
		absitem = new AbstractSyntaxItem();
		int r = absitem.read(din);
		length -= (r);
		traitems = new ArrayList<TransferSyntaxItem>();
		// Each nested read returns the bytes it consumed, so transfer syntax items are read until
		// the body length is used up.
		while (length > 0) {
			TransferSyntaxItem traitem = new TransferSyntaxItem();
			r = traitem.read(din);
			traitems.add(traitem);
			length -= r;
		}
		return length2 + 4;
	}
}
