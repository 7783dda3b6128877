package com.garberex.codec.jpeg;

import com.garberex.dicom.DicomReader;
import com.garberex.dicom.Jdt;
import com.garberex.log.JdtLogger;

import java.io.IOException;

/**
 * This class contains a Huffman decoder for lossless jpeg.
 */
public class Jpeg14Decoder
{

	// Markers
	private static final int SOF3 = 0xc3;
	private static final int SOI = 0xd8;
	private static final int SOS = 0xda;
	private static final int DHT = 0xc4;
	private static final int DRI = 0xdd;
	private static final int EOI = 0xd9;
	private static final int RST0 = 0xd0;
	private static final int COM = 0xfe;
	private static final int APP0 = 0xe0;

	private static final byte OXFF2Byte = (byte) 0xff;
	private static final int OXFF = 0xFF;
	private static final int OXFFFF = 0xffff;
	private static final int[] bmask =
	{ 0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383,
			32767, 65535 };
	private static final int ONE = 1;
	private static final int ZERO = 0;
	private static final int EIGHT = 8;
	private static final int FIVE_SEVEN = 57;

	private static final String ERROR_MESSAGE_BAD_HUFFMAN_CODE = "bad Huffman code";

	// Variables that concern the image
	private int width, height;
	private int precision;
	private int ns;

	private long bitbuffer;
	private int bitsleft = 0;
	private int bytecounter = 0;

	private byte[] inbuffer;
	private byte[] outbuffer;

	private static JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(
			DicomReader.class);

	private int pixelcounter = 0;
	private byte c, c2;

	private DecompressInfo dcmprI = new DecompressInfo();

	public byte[] decode(byte[] inbuffer) throws IOException
	{
		// We do not need streams or DataInputStreams, since we want to be
		// very sure that everything is read from the inbuffer byte-per-byte.

		// initialize variables
		bitsleft = 0;
		bitbuffer = 0L;
		bytecounter = 0;
		this.inbuffer = inbuffer;
		dcmprI = new DecompressInfo();

		processMarkers();
		
		if (width <= 0 || height <= 0 || ns <= 0)
		{
			throw new IOException("Bogus image dimensions");
		}

		long size;
		if (precision > 8)
		{
			size = (long) (width) * height * ns * 2;
		} else
		{
			size = (long) (width) * height * ns;
		}

		if (size > Integer.MAX_VALUE)
		{
			throw new IOException("Bogus image dimensions");
		}

		outbuffer = new byte[(int) size];

		processBytes();

        if (dcmprI.al > 0)
        {
            if (precision > 8)
            {
                // we have to use another algo if the precision is 16 bit
                for (int i = 0; i < outbuffer.length; i++)
                {
                	int t = this.get2Bytes(outbuffer, i) << dcmprI.al;
                    outbuffer[i] = (byte) t;
                    outbuffer[++i] = (byte) (t >> 8);
                }
                
            } else
            {
                // transform the pixels with point transform
                for (int i = 0; i < outbuffer.length; i++)
                {
                    outbuffer[i] = (byte) (outbuffer[i] << dcmprI.al);
                }
            }
        }

        return outbuffer;

    }

	private void decodeFirstRow() throws IOException {
        int comp;

        // The first pixel of the first line for every component
        for (comp = 0; comp < ns; comp++) {
            // huffman table of this component
            int destination = dcmprI.scomps[comp].td;

            int value = this.huffDecode(destination);

            int diff;

            if (value == 16) {
                diff = 32768;
            } else if (value != 0) {
                diff = get_bits(value);
                diff = extend(diff, value);
            } else {
                diff = 0;
            }

            if (precision > 8) {
                this.decodeFirstPixelFirstRow16bits(diff,dcmprI.al);
            } else {
                this.decodeFirstPixelFirstRow8bits(diff);
            }
        }

        // The rest of the first line, predicted from the preceding pixel
        for (int col = 1; col < width; col++) {
            for (comp = 0; comp < ns; comp++) {
                // huffman table of this component
                int destination = dcmprI.scomps[comp].td;

                int value = this.huffDecode(destination);
                int diff;

                if (value == 16) {
                    diff = 32768;
                } else if (value != 0) {
                    diff = this.get_bits(value);
                    diff = extend(diff, value);
                } else {
                    diff = 0;
                }

                if (precision > 8) {
                    this.decodeOtherPixelsFirstRow16bits(diff);
                } else {
                    this.decodeOtherPixelsFirstRow8bits(diff);
                }
            }
        }

        // decrement the restartcounter if that one is active
        if (dcmprI.restartInRows != 0)
            dcmprI.restartRowsToGo--;
    }

    private int extend(int v, int t) {
        if (v < Jpeg14Decoder.extendTest[t])
            v += Jpeg14Decoder.extendOffset[t];

        return v;
    }

    // initialized in a static block
    private static final int[] extendTest;
    private static final int[] extendOffset;

    static
    {
        // initialize the test point tables
        extendTest = new int[16];
        extendOffset = new int[16];

        for (int i = 0, pw2 = 1, nm = -1; i < 16; i++, pw2 <<= 1, nm <<= 1) {
            Jpeg14Decoder.extendTest[i] = pw2 >> 1;
            Jpeg14Decoder.extendOffset[i] = nm + 1;
        }
    }

    private void fillBitBuffer(int nbits)
    {
        while (bitsleft < FIVE_SEVEN)
        {
            if (bytecounter == inbuffer.length)
            {
                c = 0;
                // this is considered as the end of a file or scan
                // in a valid jpeg stream.
                break;
            } else
            {
                c = inbuffer[bytecounter++]; 
            }

            // If it contains 0xff, it is an special byte. If it contains
            // 0xff00, it is a stuffed byte.
            if (c == OXFF2Byte)
            {
                c2 = inbuffer[bytecounter++];

                if (c2 == 0)
                {
                    // stuffed byte, so we have to throw out the second
                    // byte 0xff00
                } else
                {
                    // we have read the next marker, so we have to put
                    // that one also back in the stream.
                    bytecounter -= 2;

                    if (bitsleft >= nbits)
                    {
                        break;
                    } else
                    {
                        c = 0;
                    }
                }
            }

            bitbuffer = (bitbuffer << 8) | ((int) c & OXFF);
            bitsleft += 8;
        }

    }

    private int get_bit() {

        if (bitsleft == 0) {
            fillBitBuffer(1);
        }

        return ((int) (bitbuffer >> --bitsleft)) & 0x0001;
    }

    private int get_bits(int nbits) {

        if (bitsleft < nbits) {
            this.fillBitBuffer(nbits);
        }

        return ((int) (bitbuffer >> (bitsleft -= nbits))) & bmask[nbits];
    }

    private int get2Bytes(byte[] buffer, int position) {
        return (((int) buffer[position] & OXFF) + 256 * ((int) buffer[position + 1] & OXFF));

    }

    private int getMarker() {
        if (inbuffer[bytecounter] != (byte) 0xff) {
            // skip to the next 0xff byte
            this.findFirstMarker();
        }

        return this.getUnsignedWord();
    }

    private int getLength() {
        // 2 bytes that indicate the length.
        return this.getUnsignedWord();
    }

    private int getUnsignedWord() {
         int i;
        i = ((int)inbuffer[bytecounter++] & OXFF)<<8;
        i += (int)inbuffer[bytecounter++] & OXFF;
        return i;
    }

    private void findFirstMarker() {
        while (inbuffer[bytecounter] != (byte) 0xff) {
            bytecounter++;
        }
    }

    // Working variables of huffDecode

    int j, temp, code, value;

    private int huffDecode(int destination) throws IOException {

        code = show_bits8();

        if (dcmprI.hts[destination].numbits[code] == 0) {

            bitsleft -= 8;

            int i = 8;

            // codes longer than 8 bits are read bit by bit
            while (code > dcmprI.hts[destination].maxcode[i]) {
                temp = this.get_bit();
                code = ((code << 1) | temp);

                i++;

                // Sending 1's
                if (code == OXFFFF)
                    break;

                if (i == dcmprI.hts[destination].maxcode.length) {
                    System.out.println("big problem");
                    break;
                }

            }

            if (i > 16)
                throw new IOException(ERROR_MESSAGE_BAD_HUFFMAN_CODE);

            j = dcmprI.hts[destination].valptr[i];

            j += code - dcmprI.hts[destination].mincode[i];

            if (j < 0 || j >= dcmprI.hts[destination].huffval.length)
                throw new IOException(ERROR_MESSAGE_BAD_HUFFMAN_CODE);

            value = dcmprI.hts[destination].huffval[j];

        } else {
            bitsleft -= dcmprI.hts[destination].numbits[code];
            value = dcmprI.hts[destination].value[code];

        }

        if (value < 0 || value > 16)
            throw new IOException(ERROR_MESSAGE_BAD_HUFFMAN_CODE);

        return value;
    }

    private void decodeFirstPixelOtherRows(int comp) throws IOException {
        // any line, except first line of a scan
        // first pixel to decode of this line
        int destination = dcmprI.scomps[comp].td;

        int value = huffDecode(destination);

        int diff = 0;

        if (value == 16) {
            diff = 32768;
        } else if (value != 0) {
            diff = get_bits(value);
            diff = extend(diff, value);
        }

        if (precision > 8) {
            int pixvalue = get2Bytes(outbuffer, pixelcounter - (2 * ns * width))
                    + diff;
            outbuffer[pixelcounter++] = (byte) (pixvalue);
            outbuffer[pixelcounter++] = (byte) (pixvalue >> 8);
        } else {
            // predicted from the pixel above
            int pixvalue = (outbuffer[pixelcounter - ns * width] & 0xFF) + diff;
            outbuffer[pixelcounter++] = (byte) (pixvalue);
        }
    }

    /**
     * Decode the first pixel in the first row of the output.
     * 
     * @param diff
     * @param pointTransform
     */
    private void decodeFirstPixelFirstRow16bits(int diff, int pointTransform) 
	{
	int pixvalue = (1 << (precision - pointTransform - 1)) + diff;
	outbuffer[pixelcounter++] = (byte) pixvalue;
	outbuffer[pixelcounter++] = (byte) (pixvalue >> 8);
	}
    
    /**
     * Decodes a 16 bit pixel that is not in the first row or column.
     * 
     * @param diff
     */
    private void decodeOtherPixelsOtherRows16bit(int diff)
    {
	// The first seven methods of prediction are quoted from the JPEG Standard
	
		int pixvalue = predict(get2Bytes(outbuffer, pixelcounter - 2 * ns),
				get2Bytes(outbuffer, pixelcounter - width * 2 * ns),
				get2Bytes(outbuffer, pixelcounter - width * 2 * ns - 2 * ns))
				+ diff;
	outbuffer[pixelcounter++] = (byte) (pixvalue);
	outbuffer[pixelcounter++] = (byte) (pixvalue >> 8);
	
    }

    /**
     * Decodes an 16 bit pixel in the first row
     * 
     * @param diff
     */
    private void decodeOtherPixelsFirstRow16bits(int diff) 
    {
	int pixvalue = get2Bytes(outbuffer, pixelcounter - 2 * ns) + diff;
	outbuffer[pixelcounter++] = (byte) pixvalue;
	outbuffer[pixelcounter++] = (byte) (pixvalue >> 8);
    }

    /**
     * Decodes a pixel that is not in the first row or column.
     */
    private void decodeOtherPixelsOtherRows(int comp) throws IOException {
        // This is only done if it is not the first decoded line.
        int destination = dcmprI.scomps[comp].td;

        int value = huffDecode(destination);

        int diff = 0;

        if (value == 16) {
            diff = 32768;
        } else if (value != 0) {
            diff = this.get_bits(value);
            diff = extend(diff, value);
        }

        if (precision > 8) {
            decodeOtherPixelsOtherRows16bit(diff);
        } else {
            decodeOtherPixelsOtherRows8bit(diff);
        }
    }

    private void decodeFirstPixelFirstRow8bits(int diff) {
        outbuffer[pixelcounter++] = (byte) ((1 << (precision - dcmprI.al - 1)) + diff);
    }

    private void decodeOtherPixelsOtherRows8bit(int diff) {
        // bytes are read as unsigned values
        outbuffer[pixelcounter] = (byte) (predict(outbuffer[pixelcounter - ns]
                & 0xFF, outbuffer[pixelcounter - width * ns] & 0xFF, outbuffer[pixelcounter
                - width * ns - ns] & 0xFF)
                + diff);
        pixelcounter++;
    }

    private void decodeOtherPixelsFirstRow8bits(int diff) {
        // bytes are read as unsigned values
        outbuffer[pixelcounter] = (byte) ((outbuffer[pixelcounter - ns] & 0xFF) + diff);
        pixelcounter++;
    }

    private int predict(int a, int b, int c) {
        switch (this.dcmprI.predictor) {
        case 1:
            return a;
        case 2:
            return b;
        case 3:
            return c;
        case 4:
            return a + b - c;
        case 5:
            return a + ((b - c) >> 1);
        case 6:
            return b + ((a - c) >> 1);
        case 7:
            return (a + b) >> 1;
        }
        return 0;
    }

    private void processBytes() throws IOException {

        pixelcounter = 0;
        dcmprI.restartInRows = dcmprI.restartInterval / width;
        dcmprI.restartRowsToGo = dcmprI.restartInRows;
        dcmprI.nextRestartNum = 0;

        this.decodeFirstRow();

        int col, row, comp;

        // and now processing of all other lines of the frame
        for (row = 1; row < height; row++) {
            if (dcmprI.restartInRows != 0) {
                // after a restart the row is decoded like a first row
                if (dcmprI.restartRowsToGo == 0) {
                	this.processRestart();
                    this.decodeFirstRow();
                    continue;
                } else
                    dcmprI.restartRowsToGo--;
            }

            for (comp = 0; comp < ns; comp++) {
                this.decodeFirstPixelOtherRows(comp);
            }

            for (col = 1; col < width; col++) {

                for (comp = 0; comp < ns; comp++) 
				{
                    this.decodeOtherPixelsOtherRows(comp);
                }
            }

        }

    }

    /**
     * Reads the markers up to and including the start of scan.
     * 
     * @throws IOException if the data does not start with SOI
     */
    private void processMarkers() throws IOException {

        SComponent scomp;
        FComponent fcomp;
        int len;

        int marker = this.getMarker();

        if ((marker & 0xFF) != SOI)
            throw new IOException("Not a valid lossless JPEG file");

        do {
            marker = this.getMarker();
            switch (marker & 0xFF) {

            case SOF3:
                this.getLength();
                precision = inbuffer[bytecounter++] & 0xFF;
                height = getUnsignedWord();
                width = getUnsignedWord();

                int nf = inbuffer[bytecounter++] & 0xFF;
                
                dcmprI.fcomps = new FComponent[nf];
                
                // Here we read the component ids for each compoponent
                for (int i = 0; i < nf; i++) {
                    fcomp = new FComponent();

                    fcomp.c = inbuffer[bytecounter++];

                    int t = inbuffer[bytecounter++];

                    // Sampling factors (bits 0-3 vert,4-7 hor.)
                    fcomp.h = (t & 0xF0) >> 4;
                    fcomp.v = (t & 0x0F);
                    

                    // Quantization table destination selector
                    fcomp.tq = inbuffer[bytecounter++];
                    
                    dcmprI.fcomps[i] = fcomp;

                }
                break;

            case DHT:
                HuffmanTableReader huffmanTableReader = new HuffmanTableReader();
                bytecounter = huffmanTableReader.read(inbuffer, bytecounter); 
                HuffmanTable[] tables = huffmanTableReader.getTables();
                
                for (int ii = 0; ii < tables.length; ii++) {
                    dcmprI.hts[tables[ii].destination] = tables[ii];

                }

                break;

            case SOS:
                // get length
                len = this.getLength();
                // number of source components in scan
                ns = inbuffer[bytecounter++] & 0xFF;

                // initialize scomps array
                dcmprI.scomps = new SComponent[ns];

                for (int i = 0; i < ns; i++) {
                    scomp = new SComponent();

                    // scan component selector
                    scomp.cs = inbuffer[bytecounter++];

                    // Read the byte that indicates the Dc Table selector
                    // together with the AcTable selector
                    int t = inbuffer[bytecounter++];

                    scomp.td = (t & 0xF0) >> 4; // dc table

                    if (scomp.td >= dcmprI.hts.length)
                        throw new IOException("Bogus table selector " + scomp.td);

                    scomp.ta = (t & 0x0F); // ac table
					
                    dcmprI.scomps[i] = scomp;
                }

                dcmprI.predictor = inbuffer[bytecounter++];
                dcmprI.se = inbuffer[bytecounter++];
				
				int t = inbuffer[bytecounter++];
                    
            	dcmprI.ah = (t & 0xF0) >> 4; 
            	dcmprI.al = (t & 0x0F); 
                    
                break;

            case DRI:
				this.getLength();
				dcmprI.restartInterval = this.getUnsignedWord();
                break;

            case COM:
                len = this.getLength();
                bytecounter += len - 2;
                break;
            
            case EOI:
            default: // ignore marker
            	
            		log.debug("Received unknown marker " + Integer.toHexString(marker) + ", trying to jump over");
            		len = this.getLength();

            		bytecounter += len - 2; 
            	
				break;
            }
        } while (((marker & 0xFF) != SOS));

        // Tables that were not defined fall back to the first defined table,
        // so a single table can serve all components.

        HuffmanTable backupHuffmanTable = null;
        for (int i = 0; i < dcmprI.hts.length; i++) {
            if (dcmprI.hts[i] != null) {
                backupHuffmanTable = dcmprI.hts[i];
                break;
            }
        }

        if (backupHuffmanTable == null)
            throw new IOException("No Huffman table defined");

        for (int i = 0; i < dcmprI.hts.length; i++) {
            if (dcmprI.hts[i] == null) {
                dcmprI.hts[i] = backupHuffmanTable;
            }
        }

    }

    /**
     * Skips to the next restart marker and checks its number.
     */
    private void processRestart() throws IOException {

        int c = 0;

        // Throw away the rest of the bits
        bitsleft = 0;

        while (true) {
            c = inbuffer[bytecounter++] & 0xFF;

            if (c == 0xFF) {
                do {
                    c = inbuffer[bytecounter++] & 0xFF;
                } while (c == 0xFF);

                if (c != 0) {
                    if (c != (RST0 + dcmprI.nextRestartNum)) {
                        throw new IOException("messed up restart markers");
                    }
                    dcmprI.restartRowsToGo = dcmprI.restartInRows;
                    dcmprI.nextRestartNum = (dcmprI.nextRestartNum + 1) & 7;
                    return;
                }
            }
        }

    }

    private int show_bits8() {

        if (bitsleft < EIGHT) {
            this.fillBitBuffer(8);
        }

        return (int) ((bitbuffer >> (bitsleft - 8)) & 0x000000FFL);

    }

}
