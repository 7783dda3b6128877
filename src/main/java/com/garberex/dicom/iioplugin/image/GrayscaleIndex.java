/*
 * Holds a grayscale lookup table that maps each stored pixel value to a gray level, together with
 * the pixel depth, the container bit width, an offset and the value range. The public constructors
 * build an identity table of 2^pixelDepth entries whose range spans 0 to 2^pixelDepth-1. Each
 * public constructor goes through the private one, which checks the arguments. toColorModel scales
 * every entry against the range into a gray IndexColorModel, and copy() gives an independent
 * duplicate of the table and range.
 */
package com.garberex.dicom.iioplugin.image;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;

public class GrayscaleIndex  {
    private int[] grayscaleValues;
    private int pixelDepth;
    private int bits;
    private PixelRange pixelRange;
    private int offset;

    public GrayscaleIndex(int pixelDepth) {
        // When no width is given, bits is pixelDepth rounded up to a whole byte: 12 gives
        // (12/8)*8+8 = 16, while 16 stays 16.
        this(pixelDepth,(pixelDepth%8 == 0) ? pixelDepth:(pixelDepth/8)*8 + 8,0);
    }

    public GrayscaleIndex(int pixelDepth,int offset) {
        this(pixelDepth,(pixelDepth%8 == 0) ? pixelDepth:(pixelDepth/8)*8 + 8,offset);
    }

    public GrayscaleIndex(int pixelDepth,int bits,int offset) {
        this(
                new int[1<<pixelDepth],
                pixelDepth,
                bits,
                offset,
                new PixelRange(0,(1<<pixelDepth)-1));
        // The table starts as the identity, so value i maps to i until someone replaces the array.
        for (int i = 0; i < grayscaleValues.length;i++) {
            grayscaleValues[i] = i;
        }
    }

    /**
     * All public constructors reach this check: pixelDepth must be at least 8, bits a positive
     * multiple of 8 and offset non-negative. The setters below store their values without these
     * checks.
     */
    private GrayscaleIndex(int[] grayscaleValues, int pixelDepth, int bits, int offset, PixelRange pixelRange) {
        if (pixelDepth < 8) 
            throw new IllegalArgumentException("invalid pixel depth: "+pixelDepth);
        if (bits < 8 || bits % 8 != 0) 
            throw new IllegalArgumentException("invalid number of bits: "+bits);
        if (offset < 0)
            throw new IllegalArgumentException("invalid offset: "+offset);
        
        this.offset = offset;
        this.grayscaleValues = grayscaleValues;
        this.pixelDepth = pixelDepth;
        this.pixelRange = pixelRange;
        this.bits = bits;
    }

    public int[] getGrayscaleValues() {
        return grayscaleValues;
    }

    public void setGrayscaleValues(int[] grayscaleValues) {
        this.grayscaleValues = grayscaleValues;
    }

    public int getPixelDepth() {
        return pixelDepth;
    }

    public void setPixelDepth(int pixelDepth) {
        this.pixelDepth = pixelDepth;
    }

    public PixelRange getPixelRange() {
        return pixelRange;
    }
    
    public int getBits() {
        return bits;
    }
    
    public void setBits(int bits) {
        this.bits = bits;
    }

    public void setPixelRange(PixelRange pixelRange) {
        this.pixelRange = pixelRange;
    }
    
    public int getOffset() {
        return offset;
    }
    
    public void setOffset(int offset) {
        this.offset = offset;
    }
    
    public ColorModel toColorModel() {
        int size = grayscaleValues.length;
        byte[] grayscaleBytes = new byte[size];

        for(int i = 0;i < size;i++) {
            // Scales each entry from the range to 0..255 with integer division. For the 12-bit
            // default range 0..4095, entry 4095 gives 255 and entry 2048 gives 2048*255/4095 =
            // 127.
            grayscaleBytes[i] = (byte)(((grayscaleValues[i]-pixelRange.getMinimum())*255)/pixelRange.getRange());
        }

        // The same array serves as red, green and blue, so every entry is a shade of gray.
        return new IndexColorModel(bits,size,grayscaleBytes,grayscaleBytes,grayscaleBytes);
    }

    public static class PixelRange {
        int minimum;
        int maximum;

        public PixelRange(int minimum, int maximum) {
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public int getMinimum() {
            return minimum;
        }

        public int getMaximum() {
            return maximum;
        }

        /**
         * Equal bounds give 1 instead of 0, so the division in toColorModel never divides by zero.
         * abs lets a range with minimum above maximum still give a positive divisor.
         */
        public int getRange() {
            if (maximum == minimum) {
                return 1; 
            } else {
                return Math.abs(maximum-minimum);
            }
        }
    }
    
    public GrayscaleIndex copy() {
        int[] valuesCopy = new int[grayscaleValues.length];
        System.arraycopy(grayscaleValues,0,valuesCopy,0,grayscaleValues.length);
        
        // The copy gets a fresh array and a fresh PixelRange, so later edits to either object do
        // not reach the other.
        return new GrayscaleIndex(valuesCopy,pixelDepth,bits,offset,new PixelRange(pixelRange.minimum,pixelRange.maximum));
    }
}
