/*
 * Builds DicomReader instances that do not load the top-level pixel data element. A listener
 * registered on that tag walks encapsulated pixel data fragment by fragment and reports each
 * fragment's offset and length to an optional ReaderObserver. The static read helpers create a
 * reader this way and parse the stream in one call.
 */
package com.garberex.dicom.readers;

import com.garberex.codec.jpeg.JpegUtil;
import com.garberex.dicom.DicomException;
import com.garberex.dicom.DicomObject;
import com.garberex.dicom.DicomReader;
import com.garberex.dicom.MultiVRInputStream;
import com.garberex.dicom.TagReadEvent;
import com.garberex.dicom.TagReadListener;
import com.garberex.dicom.TransferSyntax;
import com.garberex.dicom.TransferSyntaxUID;

import java.io.IOException;
import java.io.InputStream;

public class DicomReaderFactory {

    public static DicomObject readWithoutPixelData(InputStream in) 
        throws IOException, DicomException {
        // With no observer, fragments are still walked, but no events are sent.
        return createReaderWithOffsetTableAndNoPixelData(null).read(in);
    }

    public static DicomObject readWithoutPixelData(InputStream in, 
            ReaderObserver readerObserver) throws IOException, DicomException {
        return createReaderWithOffsetTableAndNoPixelData(readerObserver
                ).read(in);
    }

    /**
     * Passes the transfer syntax's constant to the reader, which uses it to decode the stream.
     */
    public static DicomObject readWithoutPixelData(InputStream in, 
            TransferSyntaxUID transferSyntaxUID,
            ReaderObserver readerObserver) throws IOException, DicomException {
        return createReaderWithOffsetTableAndNoPixelData(readerObserver
                ).read(in, transferSyntaxUID.getConstant());
    }

    /**
     * Listener that replaces the reading of pixel data with a pass over the encapsulated
     * fragments, keeping the reader's position correct while storing no pixel bytes.
     */
    static class SkipPixelDataKeepOffsetTableTagReadListener 
        implements TagReadListener {

        private ReaderObserver      readerObserver;

        SkipPixelDataKeepOffsetTableTagReadListener(ReaderObserver readerObserver) {
            this.readerObserver = readerObserver;
        }

        @Override
        public void afterHeader(TagReadEvent e) {
            
            // Only pixel data of the top-level dataset is handled; nested datasets return without
            // changing the read status.
            if (e.getDicomObject().getParent() != null) {
                return;
            }
            // only undefined length (encapsulated) pixel data is parsed
            if (e.getLengthAsLong() != 0xffffffffL) {
                // Defined-length pixel data has no fragments to walk, so it is only marked with
                // status 2.
                e.setDataReadStatus(2);
                return;
            }

            try {
                // The cast requires the reader to supply a MultiVRInputStream; any other stream
                // fails here and is wrapped below.
                MultiVRInputStream multiVRInputStream = (MultiVRInputStream) e.getInputStream();
                // Taken from the stream's current transfer syntax; it decides whether a fragment
                // can be tested as the end of a frame.
                boolean fragmentedFramesAllowed = 
                        TransferSyntax.get(TransferSyntax.getUIDEntry(
                            multiVRInputStream.getCurrentTransferSyntax()).getValue())
                        .isFragmentedFrames();
                boolean firstFragment = true;
                long fragmentLength;
                // readFragmentHeader returns -1 when the fragment sequence ends, which stops the
                // loop.
                while ((fragmentLength = 
                            multiVRInputStream.readFragmentHeader()) != -1L) {
                    
                    // Offset is taken after the fragment header is read and is reported with the
                    // fragment's length.
                    long offset = multiVRInputStream.getOffset();
                    
                    // The first fragment is the basic offset table; its bytes are skipped and it
                    // is reported as a complete, last fragment.
                    if (firstFragment) {
                        // offset table length = fragmentLength
                        multiVRInputStream.skipBytes(fragmentLength);
                        if (readerObserver != null) {
                            readerObserver.notify(
                                new FragmentEvent(offset, fragmentLength, true));
                        }
                        firstFragment = false;
                    } else if (fragmentedFramesAllowed) {
                        // Keeps only the trailing 3 bytes (fewer for short fragments) to test for
                        // a JPEG end-of-image marker; a 1000-byte fragment skips 997 and reads 3,
                        // a 2-byte one skips 0 and reads 2.
                        byte[] lastBytes = new byte[fragmentLength > 2 ? 3
                                : (int) fragmentLength];
                        multiVRInputStream.skipBytes(fragmentLength
                                - lastBytes.length);
                        multiVRInputStream.readFully(lastBytes);
                        
                        if (readerObserver != null) {
                            readerObserver.notify(
                                new FragmentEvent(offset, fragmentLength, 
                                    JpegUtil.hasEOIMarker(lastBytes)));
                        }
                        
                    } else {
                        // Found more fragmentes, but fragmentation not allowed => 
                        // Ignore it.
                        multiVRInputStream.skipBytes(fragmentLength);

                        if (readerObserver != null) {
                            readerObserver.notify(
                                new FragmentEvent(offset, fragmentLength, true));
                        }
                    }
                }
                // Status 3 is set only after the whole fragment sequence has been read.
                e.setDataReadStatus(3);
            } catch (Exception ex) {
                // afterHeader declares no checked exceptions, so I/O and DICOM failures are
                // rethrown unchecked with the cause attached.
                throw new RuntimeException(
                        "DicomException while reading pixel data fragments: " +
                        ex, ex);
            }
        }
    }


    /**
     * Same reader as the offset-table variant, but with no observer to notify.
     */
    public static DicomReader createReaderWithNoPixelData() {
        return createReaderWithOffsetTableAndNoPixelData(null);
    }

    /**
     * Listener is registered for tag 0x7FE00010, the DICOM Pixel Data element, so only that
     * element is affected.
     */
    public static DicomReader createReaderWithOffsetTableAndNoPixelData(
            ReaderObserver readerObserver) {

        DicomReader dicomReader = new DicomReader();
        dicomReader.addTagReadListener(
                new SkipPixelDataKeepOffsetTableTagReadListener(readerObserver), 
                0x7fe00010);
        return dicomReader;
    }
}
