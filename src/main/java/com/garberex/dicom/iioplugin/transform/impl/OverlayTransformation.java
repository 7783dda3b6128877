package com.garberex.dicom.iioplugin.transform.impl;

import com.garberex.dicom.data.Overlay;

import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Applies an overlay to a frame. Every set bit of the overlay frame is painted
 * onto the raster with the given band value.
 * 
 */
public class OverlayTransformation {

	private Overlay overlay;
	private int overlayFrameIndex;
	private int imageFrameWidth;

    /**
     * Constructor Overlay transformation
     *
     * @param overlay           Overlay
     * @param overlayFrameIndex int
     * @param imageFrameWidth   int
     */
	public OverlayTransformation(Overlay overlay, int overlayFrameIndex, int imageFrameWidth) {
		this.overlay = overlay;
		this.overlayFrameIndex = overlayFrameIndex;
		this.imageFrameWidth = imageFrameWidth;
	}

    /**
     * Transform
     *
     * @param writableRaster    WritableRaster
     * @param overlayBandValue  int
     * @return WritableRaster
     */
	public WritableRaster transform(WritableRaster writableRaster, int overlayBandValue) {
		// Every band gets the same value, so overlay pixels are painted in one flat level.
		int[] overlayPixel = new int[writableRaster.getNumBands()];
		Arrays.fill(overlayPixel, overlayBandValue);
		byte[] overlayData = overlay.getData();
		// Frames are packed bit after bit with no per-frame padding: frame 2 of a 3x5 overlay
		// starts at bit 30.
		int overlayLength = overlay.getRows() * overlay.getColumns();
		int overlayOffset = overlayFrameIndex * overlayLength;
		// Each frame of the overlay needs at least 1 byte of data
		// (overlay.getColumns()*overlay.getRows() <= 8) means only 1 byte data
		int firstByteIndex = overlayOffset >>> 3;
		// Bits are read least significant first; bit 30 is byte 3, bit 6.
		int firstBitIndex = overlayOffset % 8;
		// last byte holding a bit of this frame
		int lastByteIndex = (overlayOffset + overlayLength - 1) >> 3;
		for (int i = firstByteIndex; i <= lastByteIndex; i++) {
			int overlayByte = overlayData[i] & 0xFF;
			// Stops once no higher bit in the byte is set, skipping trailing zero bits.
			for (int j = firstBitIndex; (overlayByte >> j) != 0; j++) {
				if ((overlayByte & (1 << j)) != 0) {
					int overlayIndex = i * 8 + j - overlayOffset;
					// The last byte can hold bits of the next frame, which are skipped here.
					if (overlayIndex < overlayLength) {
						// Origin row and column are 1-based, hence the -1.
						int pixelX = overlay.getOriginColumn() - 1 + overlayIndex % overlay.getColumns();
						int pixelY = overlay.getOriginRow() - 1 + overlayIndex / overlay.getColumns();
						int pixelIndex = pixelY * imageFrameWidth + pixelX;
						writableRaster.setPixel(pixelX, pixelY, overlayPixel);
					}
				}
			}
			// Only the first byte can start mid-byte; later bytes are read from bit 0.
			firstBitIndex = 0;
		}
		return writableRaster;
	}

}
