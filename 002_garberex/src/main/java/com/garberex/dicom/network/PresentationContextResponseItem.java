/*
 * Encodes and decodes the reply item for one presentation context, carrying the id, a result code
 * and, when present, the accepted transfer syntax item. The constructor fixes length once from the
 * transfer syntax item, and write and getLength reuse it, while read overwrites it from the
 * stream.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.UIDEntry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * check documentation of 'PresentationContextItem'
 *
 */
class PresentationContextResponseItem {
  /** itemtype of this item */
  private byte itemtype = 0x21;
  private int id;
  /** length of rest of this item */
  private int length;
  /** result constant */
  private int result;
  TransferSyntaxItem traitem = new TransferSyntaxItem();

  public PresentationContextResponseItem() {}
  public PresentationContextResponseItem(int id,
                                         int result, 
                                         TransferSyntaxItem traitem) {
    this.id = id;
    this.result = result;
    this.traitem = traitem;
    // Four bytes cover the id, the result and two reserved bytes; for example, a transfer syntax
    // item of length 20 gives 24, and getLength then returns 28.
    length = 4;
    if (traitem != null) {
      length += traitem.getLength();
    }
  }

  public int getID() {
    return id;
  }

  public int getResult() {
    return result;
  }

  public UIDEntry getTransferSyntax() {
    return traitem.getTransferSyntax();
  }

  public int getLength() {
    return length + 4;
  }
    
  public void write(DataOutputStream dout) 
    throws IOException, IllegalValueException {
      dout.write(itemtype);
      dout.write(0);
      dout.writeChar(length);
      dout.write(id);
      dout.write(0);
      dout.write(result);
      dout.write(0);
      if (traitem != null) {
        traitem.write(dout);
      }
    }

  public int read(DataInputStream in) 
    throws IllegalValueException, IOException {
      int b = in.read();
      if (b != itemtype) {
        throw new IllegalValueException("itemtype field of received Presentation Context Item "
                                        + " not " + itemtype);
      }
      in.read();
      length = in.readChar();
      id = in.read();
      in.read();
      result = in.read();
      in.read();
      // Only result 0 carries a transfer syntax item; for any other result the remaining length-4
      // body bytes are read and dropped, so the stream stays aligned.
      if (result == 0) {
        traitem.read(in);
      } else {
        in.readFully(new byte[length-4]);
      }
      return length + 4;
    }
}
