/*
 * Reads encapsulated pixel data frames, item by item, from a MultiVRInputStream. The first
 * readFrame call consumes the basic offset table item; after that each item is a frame, or, when
 * the transfer syntax has fragmented frames, fragments are joined until one holds a JPEG
 * end-of-image marker. A sequence delimitation item ends the data: readFrame then returns null,
 * and close expects it as the next item. Stream position and the frame counter are shared state,
 * so calls must be made in sequence.
 */
package com.garberex.dicom.converters;

import com.garberex.codec.jpeg.JpegUtil;
import com.garberex.dicom.ByteArray;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.MultiVRInputStream;
import com.garberex.dicom.TransferSyntaxUID;
import com.garberex.dicom.VR;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class EncapsulatedFrameReader implements FrameReader {

	private MultiVRInputStream multiVRInputStream;
	private TransferSyntaxUID transferSyntaxUID;
	private long[] basicOffsetTable;
	private int _frameCounter = 0;

	public EncapsulatedFrameReader(
			final MultiVRInputStream multiVRInputStream,
			TransferSyntaxUID transferSyntaxUID) {
		this.multiVRInputStream = multiVRInputStream;
		this.transferSyntaxUID = transferSyntaxUID;
	}

	public long[] getBasicOffsetTable(){
	    return basicOffsetTable;
	}

	public byte[] readFrame(final byte[] buffer)
		throws IOException, DicomException {
		// The offset table item comes before the first frame, so it is read and discarded only
		// while no frame has been returned yet.
		if (_frameCounter == 0) {
			this.readBasicOffsetTable();
		}

		ByteArray ba = null;

        if (transferSyntaxUID.isFragmentedFrames()) {
            boolean frameComplete = false;
            boolean firstFragment = true;
            ByteArrayOutputStream frameOut = null;

            // collect fragments until one ends with a JPEG end-of-image marker
            while (!frameComplete) {
                ByteArray fragmentByteArray = this.readFragment();

                // When the delimiter arrives partway through a frame, the fragments gathered so
                // far are dropped and null is returned.
                if (fragmentByteArray == null) {
                    return null;
                }else{
                    frameComplete = JpegUtil.hasEOIMarker(fragmentByteArray.getArray(0));
                    // A fragment spanning more than one array cannot be appended to the buffer, so
                    // it is accepted only when it completes the frame on its own.
                    if (!frameComplete && (fragmentByteArray.arrays() > 1)){
                        throw new DicomException("no frame fragmentation supported for fragments > 2147483638");
                    }else{
                        // A frame held in one fragment is returned without copying.
                        if (frameComplete && firstFragment){
                            ba = fragmentByteArray;
                            break;
                        }else{
                            if (firstFragment){
                                // Initial capacity is twice the first fragment, e.g. 2000 bytes
                                // for a 1000-byte fragment.
                                frameOut = new ByteArrayOutputStream(fragmentByteArray.getArray(0).length * 2);
                            }

                            frameOut.write(fragmentByteArray.getArray(0));
                            if (frameComplete){
                                ba = new ByteArray(new byte[][]{frameOut.toByteArray()});
                            }
                        }
                    }
                    firstFragment = false;
                }
            }
        }else{
            ba = this.readFragment();
            if (ba == null){
                return null;
            }
        }
        // The counter advances only when a frame is returned.
        _frameCounter++;

        return ba.getArray(0);
	}

	/**
	 * Any fragment still present here means frames were left unread.
	 */
	public void close() throws IOException, DicomException {
		final ByteArray byteArray = this.readFragment();

		if (byteArray != null){
			throw new DicomException("Expected sequence delimitation item");
		}
	}

	private void readBasicOffsetTable() throws IOException, DicomException {
        this.readFragment();
	}

	private ByteArray readFragment() throws IOException, DicomException {
		int tagGroup = multiVRInputStream.readUInt16();
		int tagElement = multiVRInputStream.readUInt16();

		if ((tagGroup == VR.SEQDELIM_TAG_GROUP) && (tagElement == VR.SEQDELIM_TAG_ELEMENT)) {
			// Sequence Delimiter Item
			multiVRInputStream.skipBytes(4L);
			return null;
		} else if ((tagGroup == VR.ITEM_TAG_GROUP) && (tagElement == VR.ITEM_TAG_ELEMENT)) {
			// The unsigned 32-bit length is held as a long, and ByteArray may split it over
			// several arrays.
			long len = multiVRInputStream.readUInt32();
			ByteArray byteArray = new ByteArray(len);
			multiVRInputStream.readFully(byteArray);
			return byteArray;
		} else {			
			throw new DicomException("Unexpected tag encountered: (" +
					tagGroup + "," + tagElement + ").");
		}
	}

}
