/*
 * Decodes a lossless JPEG (SOF3) byte stream into raw samples. parseHeaders reads segments up to
 * and including SOS, filling the shared DecoderState with frame size, Huffman tables, scan
 * components, predictor and restart interval, and leaves inputPos at the first entropy-coded byte.
 * decodeScanData then walks rows and columns: decodeHuffman and the bit reader (fillBits,
 * peekByte, readBits, readBit) turn the input into differences, and each difference is added to a
 * prediction from samples already written. Output is interleaved by component, one byte per sample
 * up to 8-bit precision and two little-endian bytes above it, and each decode call resets the
 * reader state but keeps the same DecoderState object.
 */
package com.garberex.codec.jpeg;

import com.garberex.dicom.DicomReader;
import com.garberex.dicom.Jdt;
import com.garberex.log.JdtLogger;

import java.io.IOException;

public class Jpeg14Decoder {

   protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(DicomReader.class);
   
  private final static int SOF3 = 0xc3;
  private final static int APP0 = 0xe0;
  private final static int SOI = 0xd8;
  private final static int RST0 = 208;
  private final static int EOI = 0xd9;
  private static final byte MARKER_BYTE = -1;
  private static final int MAX_BYTE = 0xFF;
  private static final int ZERO_VALUE = 0;
  private static final int MAX_HUFF_CODE = 0xFFFF;
  private static final int ONE_BIT = 0x01;
  private static final int BITS_PER_BYTE = 0x08;
  private static final int BYTE_MASK = 0xff;
  private static final String BAD_HUFFMAN_MESSAGE = "bad Huffman code";
  private static final int DRI = 221;
  private static final int DHT = 196;
  private static final int SOS = 218;
  
  /**
   * bitBuffer holds not-yet-consumed bits right-aligned; bitCount is how many of its low bits are
   * still unread, and readers take bits from position bitCount-1 downward, so the oldest byte
   * comes out first.
   */
  private int bitCount = 0;
  private long bitBuffer;
  /**
   * Next unread byte of input, shared by header parsing, the bit reader and restart-marker
   * scanning.
   */
  private int inputPos = 0;

  private byte[] input;
  /**
   * Next write position in pixels, in bytes; neighbouring samples are found by subtracting strides
   * from it.
   */
  private int outPos = 0;

  private DecoderState frame = new DecoderState();
  private int componentCount;

  private int width, height;
  private int precision;
  private byte[] pixels;

  // scratch values shared between the decoding helpers
  private byte currentByte;
  private byte markerByte;
  /**
   * code, codeLength and value carry one Huffman decode between decodeHuffman and its helpers, so
   * the helpers only work in the order decodeHuffman calls them.
   */
  int valueIndex;
  int code;
  int codeLength;
  int value;
  int temp;

  /**
   * Entry n has the n low bits set, so readBits keeps exactly n bits; e.g. index 5 gives 0x1F.
   */
  private final static int[] BIT_MASKS = {
      0x0000,
      0x0001,
      0x0003,
      0x0007,
      0x000F,
      0x001F,
      0x003F,
      0x007F,
      0x00FF,
      0x01FF,
      0x03FF,
      0x07FF,
      0x0FFF,
      0x1FFF,
      0x3FFF,
      0x7FFF,
      0xFFFF};

  /**
   * fillBits adds whole bytes only while fewer than 57 bits are buffered, so the 64-bit buffer
   * ends with at most 56 + 8 = 64 bits and nothing is shifted out.
   */
  private final static int FILL_THRESHOLD = 57;

  /**
   * Entry t equals 1 - 2^t; added to a t-bit value whose top bit is clear, it yields the matching
   * negative difference.
   */
  private final static int[] EXTEND_MASKS = {
      0x00000000,
      0xFFFFFFFF,
      0xFFFFFFFD,
      0xFFFFFFF9,
      0xFFFFFFF1,
      0xFFFFFFE1,
      0xFFFFFFC1,
      0xFFFFFF81,
      0xFFFFFF01,
      0xFFFFFE01,
      0xFFFFFC01,
      0xFFFFF801,
      0xFFFFF001,
      0xFFFFE001,
      0xFFFFC001,
      0xFFFF8001};

  /**
   * Entry t is 2^(t-1), the smallest t-bit value with its top bit set; values below it stand for
   * negative differences.
   */
  private final static int[] POWERS_OF_TWO = {
      0x00000000,
      0x00000001,
      0x00000002,
      0x00000004,
      0x00000008,
      0x00000010,
      0x00000020,
      0x00000040,
      0x00000080,
      0x00000100,
      0x00000200,
      0x00000400,
      0x00000800,
      0x00001000,
      0x00002000,
      0x00004000};

  public byte [] decode(byte[] data) throws IOException{
    bitCount = 0;
    bitBuffer = 0L;
    inputPos = 0;

    input = data;

    parseHeaders();

    if (width <= 0 || height <= 0 || componentCount <= 0) {
      throw new IOException("Invalid lossless JPEG dimensions");
    }

    // precision -> bytes per sample
    long size;
    // Above 8 bits each sample takes two bytes, e.g. 512 x 512 with one 12-bit component gives
    // 524288 bytes; the product is formed in long so it cannot overflow before the range check.
    if (this.precision > 8) {
      size = (long) width * height * componentCount * 2;
    } else {
      size = (long) width * height * componentCount;
    }
    if (size > Integer.MAX_VALUE) {
      throw new IOException("Lossless JPEG image too large");
    }
    pixels = new byte[(int) size];

    decodeScanData();
    return pixels;
  }

  /**
   * Decodes a row whose first pixel has no neighbours: each component's first sample is
   * 2^(precision-1) plus its difference (2048 + diff at 12 bits), and the rest of the row adds the
   * difference to the left sample of the same component. Used for row 0 and for the first row
   * after each restart, and it counts as one row of the restart interval.
   */
  private void decodeFirstRow() throws IOException {
    int diff = 0, tableId = 0;
    int component;

    // first pixel
	for (component = 0; component < componentCount; component++) {
		int t = decodeHuffman(frame.scanComponents[component].td);
		// Size class 16 means a difference of 32768 with no extra bits to read; class 0 means a
		// zero difference.
		if (t == 16){
		  diff = 0x8000;
		} else if (t == 0) {
			diff = 0;          
		} else {
		  diff = readBits(t);
		  diff = extendSign(diff, t);
		}
    
	    if (precision > 8){
	    	writeInitialSample16(diff);
	    } else {
	    	writeInitialSample8(diff);
	    }
	  }

    // remaining pixels in first row
    for (int i = 1; i < width; i++) {
      for (component = 0; component < componentCount; component++) {
        int t = decodeHuffman(frame.scanComponents[component].td);

        if (t == 16) {
          diff = 0x8000;
        } else if (t != 0) {
          diff = readBits(t);
          diff = extendSign(diff, t);
        } else {
          diff = 0;
        }

        if (precision > 8) {
          writeLeftSample16(diff);
        } else {
          writeLeftSample8(diff);
        }
      }
    }

    if (frame.restartRows != 0) {
      --frame.restartRowsLeft;
    }
  }

  /**
   * Turns t raw bits into a signed difference. Example t = 3: diff 2 is below 4, so 2 + (-7) = -5,
   * while diff 6 stays 6.
   */
  private final int extendSign(int diff, int t) {
    if (diff < POWERS_OF_TWO[t]) {
      diff += EXTEND_MASKS[t];
    }
    return diff;
  }

  /**
   * restartRows is the restart interval in whole rows, e.g. interval 1024 and width 512 give 2; an
   * interval of 0 or shorter than one row gives 0, which turns restart handling off. When
   * restartRowsLeft reaches zero the marker is consumed and the row is decoded as a first row, so
   * prediction starts over.
   */
  private void decodeScanData() throws IOException {
    outPos = 0;
    frame.restartRows = frame.restartInterval / width;
    frame.restartRowsLeft = frame.restartRows;
    frame.restartIndex = 0;

    decodeFirstRow();
    for (int row = 1; row < height; row++) {
      if (row != 0 && frame.restartRows != 0) {
        if (frame.restartRowsLeft == 0) {
          // handleRestart reloads restartRowsLeft, and decodeFirstRow then counts off the row it
          // decodes.
          handleRestart();
          decodeFirstRow();
          continue;
        }
        --frame.restartRowsLeft;
      }

      for (int component = 0; component < componentCount; component++) {
        // first column
        decodeFirstColumnSample(component);
      }

      // remaining columns
      for (int column = 1; column < width; column++) {
        for (int component = 0; component < componentCount; component++) {
          decodeSample(component);
        }
      }
    }

  }

  /**
   * Outside row 0 and restart rows, a row's first sample is predicted from the sample directly
   * above, componentCount * width samples back.
   */
  private void decodeFirstColumnSample(int component) throws IOException {
    int diff;
    int t = decodeHuffman(frame.scanComponents[component].td);
    if (t == 16) {
      diff = 0x8000;
    } else if (t != 0) {
      diff = readBits(t);
      diff = extendSign(diff, t);
    } else {
      diff = 0;
    }

    if (precision > 8) {
      int col = readUint16At(pixels, outPos - 2 * componentCount * width);
      int bytes = col + diff;
      pixels[outPos] = (byte) bytes;
      // The high byte comes from the same sum, so a carry out of the low byte reaches it.
      bytes = (readUint16At(pixels, outPos - 2 * componentCount * width) + diff) >> 8;
      pixels[outPos + 1] = (byte) bytes;

      outPos += 2;
    } else {
      pixels[outPos] =
          (byte) ((pixels[outPos - componentCount * width] & BYTE_MASK) + diff);
      ++outPos;
    }
  }

  /**
   * Every later sample uses the predictor chosen in the SOS header, applied to the left, above and
   * upper-left samples of the same component.
   */
  private void decodeSample(int component) throws IOException {
    int diff = 0;
    int t = decodeHuffman(frame.scanComponents[component].td);

    if (t == 16) {
      diff = 0x8000;
    } else if (t != 0) {
      diff = readBits(t);
      diff = extendSign(diff, t);
    } else {
      diff = 0;
    }

    if (precision > 8) {
      writePredicted16(diff);
    } else {
      writePredicted8(diff);
    }
  }

  /**
   * ra is the left, rb the above and rc the upper-left sample. Selection values 1 to 7 give the
   * lossless JPEG predictors, and any other value, 0 included, predicts 0 so the sample equals its
   * difference. Example predictor 4 with ra 100, rb 110, rc 105 gives 105.
   */
  private int predict(int ra, int rb, int rc) {
    int value = 0;
    switch (frame.predictor) {
      case 1 :
        value = ra;
        break;
      case 2 :
        value = rb;
        break;
      case 3 :
        value = rc;
        break;
      case 4 :
        value = ra + rb - rc;
        break;
      case 5 :
        value = ra + ((rb - rc) >> 1);
        break;
      case 6 :
        value = rb + ((ra - rc) >> 1);
        break;
      case 7 :
      	//shift operator has lower priority than +
        value = (ra + rb) >> 1;
        break;
      default : break;
    }
    return value;
  }

  /**
   * At 8-bit precision the start value is 128, so a difference of -3 stores 125.
   */
  private void writeInitialSample8(int diff) {
    int bytes = (1 << (precision - 1)) + diff;
    pixels[outPos] = (byte) bytes;
    ++outPos;
  }

  private void writeInitialSample16(int diff) {
    int bytes = (1 << (precision - 1)) + diff;
    pixels[outPos] = (byte) bytes;
    bytes = ((1 << (precision - 1)) + diff) >> 8;
    pixels[outPos + 1] = (byte) bytes;
    outPos += 2;
  }

  /**
   * The left neighbour lies componentCount bytes back, the one above a full row of componentCount
   * * width bytes back, and the upper-left both combined; the sum is cut to 8 bits.
   */
  private void writePredicted8(int diff) {
    int px =
        predict(
            pixels[outPos - componentCount] & BYTE_MASK,
            pixels[outPos - componentCount * width] & BYTE_MASK,
            pixels[outPos - componentCount * width - componentCount] &
            BYTE_MASK) +
        diff;
    pixels[outPos] = (byte) px;
    ++outPos;
  }

  /**
   * Same neighbours as the 8-bit case with every offset doubled; the result is written low byte
   * first.
   */
  private void writePredicted16(int diff) {
    int px =
        predict(
            readUint16At(pixels, outPos - 2 * componentCount),
            readUint16At(pixels, outPos - componentCount * 2 * width),
            readUint16At(
                pixels,
                outPos - componentCount * 2 * width - 2 * componentCount)) +
        diff;

    pixels[outPos] = (byte) px;
    pixels[outPos + 1] = (byte) (px >> 8);
    outPos += 2;
  }

  private void writeLeftSample8(int diff) {
    pixels[outPos] =
        (byte) ((pixels[outPos - componentCount] & BYTE_MASK) + diff);
    ++outPos;
  }

  private void writeLeftSample16(int diff) {
	int col = readUint16At(pixels, outPos - 2 * componentCount);
    byte bytes = (byte) (col + diff);
    pixels[outPos] = bytes;
    bytes = (byte) ((readUint16At(pixels, outPos - 2*componentCount) + diff) >> 8);
    pixels[outPos + 1] = bytes;
    outPos += 2;
  }

  // samples are stored little-endian
  private int readUint16At(byte[] stream, int pos) {
    int l = stream[pos] & BYTE_MASK;
    int h = stream[pos + 1] & BYTE_MASK;
    return (h << 8) + l;
  }

  /**
   * Drops any buffered bits, since entropy data ends on a byte boundary before a restart marker;
   * fillBits stops before marker bytes, so the marker is still unread. Repeated 0xFF fill bytes
   * are skipped, 0xFF 0x00 is stuffed data and scanning continues, and any other byte must be the
   * expected RSTn, whose number cycles 0 to 7 through restartIndex.
   */
  private void handleRestart() throws IOException {
    int padBits = bitCount / BITS_PER_BYTE;
    bitCount = ZERO_VALUE;
    while (true) {
      int rstCand = input[inputPos++] & BYTE_MASK;
      if (rstCand == MAX_BYTE) {
        do {
          rstCand = input[inputPos++] & BYTE_MASK;
        } while (rstCand == MAX_BYTE);
        if (rstCand == ZERO_VALUE)
          continue;
        else if (rstCand != RST0 + frame.restartIndex) {
          throw new IOException("messed up restart markers");
        } else {
          frame.restartRowsLeft = frame.restartRows;
          frame.restartIndex = (frame.restartIndex + 1) & 0x7;
          break;
        }
      }
    }
  }
  
  

  /**
   * Peeks 8 bits first: a nonzero lookupLength entry marks a code of at most 8 bits, so only its
   * length is consumed. Otherwise all 8 bits are taken and extended one bit at a time until the
   * code no longer exceeds maxCode for its length; codes longer than 16 bits are rejected.
   */
  private int decodeHuffman(int tableId) throws IOException {
    HuffmanTable table;

    table = frame.huffmanTables[tableId];
    code = peekByte();
    if (table.lookupLength[code] != ZERO_VALUE) {
      consumeHuffmanCode(tableId);
    } else {
      // read the bits 1 by 1
      bitCount -= 8;
      codeLength = 8;
      extendHuffmanCode(tableId);
      if (codeLength > 16) {
        throw new IOException(BAD_HUFFMAN_MESSAGE);
      }

      lookupHuffmanValue(tableId);
      }
   
  return value;

  }
  
  /**
   * The symbol index is the position of the first code of this length plus the distance from the
   * smallest such code; e.g. valOffset 3, minCode 0b110 and code 0b111 select symbols[4].
   */
  private void lookupHuffmanValue(int tableId)
{
  valueIndex = frame.huffmanTables[tableId].valOffset[codeLength];
  valueIndex += code - frame.huffmanTables[tableId].minCode[codeLength];
  
  value = frame.huffmanTables[tableId].symbols[valueIndex];
}

private void consumeHuffmanCode(int tableId)
{
  skipBits(frame.huffmanTables[tableId].lookupLength[code]);
  value = frame.huffmanTables[tableId].lookupValue[code];
}

/**
 * Lengths with no codes have maxCode -1, so the loop always passes them; an all-ones 16-bit code
 * stops it.
 */
private void extendHuffmanCode(int tableId)
{
  while (code > frame.huffmanTables[tableId].maxCode[codeLength]) {

    temp = readBit();
    code = (code << 1) | temp;
    codeLength++;
    if (code == MAX_HUFF_CODE)
      {
        break;
      }
  }
}

  private final void skipBits(int bits) {
    bitCount -= bits;
  }

  /**
   * Returns the next 8 unread bits without consuming them; the lookup tables are indexed by this
   * value.
   */
  private final int peekByte() {
    if (bitCount < 8) {
      fillBits(8);
    }
    long buf = bitBuffer >> (bitCount - 8);
    buf &= 0x00000000000000FF;
    int bit = (int) (buf);
    return bit;
  }

  /**
   * Bits are consumed by lowering bitCount; the buffer itself is only shifted on refill.
   */
  private final int readBits(int bits) {

    if (bitCount < bits) {
      fillBits(bits);
    }
	
	int t = (int) ((bitBuffer >> (bitCount -= bits)) & BIT_MASKS[bits]);
    return t;
  }

  private final int readBit() {

    if (bitCount == ZERO_VALUE)
      {
        fillBits(ONE_BIT);
      }

    int bit = (int) (bitBuffer >> --bitCount) & ONE_BIT;

    return bit;
  }

  /**
   * A 0xFF 0x00 pair is stuffing: the 0x00 is dropped and 0xFF kept as data. 0xFF followed by
   * anything else is a marker, so inputPos moves back to leave it unread, and if the caller still
   * lacks bits a zero byte is fed in its place. At the end of input the loop stops without adding
   * bits.
   */
  private final void fillBits(int bits) {

    while (bitCount < FILL_THRESHOLD) {
      if (inputPos == input.length) {
        currentByte = (byte) 0x00;
        break;
      }
      currentByte = input[inputPos++];
      if (currentByte == MARKER_BYTE) {
        //look for no-zero byte after this one
        markerByte = input[inputPos++];
        if (markerByte != ZERO_VALUE) {
          //roll back
          inputPos -= 2;
          if (bitCount >= bits) {
            break;
          }
          currentByte = 0;
        }
      }
      bitBuffer = (bitBuffer << BITS_PER_BYTE) | (currentByte & BYTE_MASK);
      bitCount += BITS_PER_BYTE;
    }
  }

  /**
   * Only the low byte of each marker word selects the case, and every segment but SOI starts with
   * a length that counts its own two bytes.
   */
  private final void parseHeaders() throws IOException {
    int marker;
    int tempVal = 0;
    //the marker is always written as two bytes

    //an implicit cast from int to byte would loose the highest 
    //8 bits of the integer. This would lead to buggy operations.
    //at first an AND with 0xff sets them to zero and after that no
    //loss of information occurs
    marker = readUint16();
    if ((marker & BYTE_MASK) != SOI)
      throw new IOException("Not a valid lossless JPEG file");

    for (;;) {
      marker = readUint16();
      switch (marker & BYTE_MASK) {
        case SOF3 : {

          readUint16();
          precision = input[inputPos++];
          height = readUint16();
          width = readUint16();
          byte numOfComp = input[inputPos++];
          if (numOfComp <= 0) {
            throw new IOException("Invalid number of frame components");
          }
          // Components are stored by their identifier byte, so a 256-entry array covers every id.
          frame.frameComponents = new FrameComponent[MAX_BYTE + 1];
          for (int j = 0; j < numOfComp; j++) {
            int curId = input[inputPos++] & BYTE_MASK;
            frame.frameComponents[curId] = new FrameComponent();
            tempVal = input[inputPos++];
            frame.frameComponents[curId].horizontalSampling =
                (tempVal & 0xf0) >> 4;
            frame.frameComponents[curId].verticalSampling = tempVal & 0x0f;
            frame.frameComponents[curId].quantTableId = input[inputPos++];
          }
          break;
        }
        case DHT : {
          // one segment may define several tables
          int segmentEnd = inputPos;
          // The length counts its own two bytes, so adding it to the position before the length
          // gives the first byte after the segment.
          segmentEnd += readUint16();
          while (inputPos < segmentEnd) {
            HuffmanTable table = new HuffmanTable();
            // parse returns the index after the table it read; tables are stored by their id,
            // which parse keeps within 0 to 3.
            inputPos = table.parse(this.input, inputPos);
            frame.huffmanTables[table.tableId] = table;
          }
          break;
        }
        case SOS : {
          readUint16();
          componentCount = input[inputPos++];
          if (componentCount <= 0) {
            throw new IOException("Invalid number of scan components");
          }
          
          frame.scanComponents = new SComponent[componentCount];
          for (int j = 0; j < componentCount; j++) {
            byte curId = input[inputPos++];
           
            frame.scanComponents[j] = new SComponent();
            tempVal = input[inputPos++];
            
            // td picks the Huffman table used for this component's differences.
            frame.scanComponents[j].td = (tempVal & 0xf0) >> 4;
            frame.scanComponents[j].ta = tempVal & 0x0f;

          }
          // The predictor selection comes from the byte after the component list; the next two
          // header bytes are skipped.
          frame.predictor = input[inputPos++];
          inputPos += 2;
          break;
        }
        case DRI : {
          
          readUint16();
          frame.restartInterval = readUint16();
         
          
          break;
        }
        default : {
          this.log.debug("Received unknown marker "+Integer.toHexString(marker) + ", trying to jump over");
          int length = readUint16();
          // Skips the body only, since the length includes the two bytes already read.
          inputPos += length - 2;
          break;
          }
      } 
      // Stops after SOS so inputPos is left at the first byte of entropy-coded data.
      if ((marker & BYTE_MASK) == SOS) {
        
        break;
      }
    }

  }

  /**
   * Header values are big-endian, unlike the little-endian sample output.
   */
  private final int readUint16() {

    int h = input[inputPos++] & BYTE_MASK;
    int l = input[inputPos++] & BYTE_MASK;
    return (h << 8) + l;
  }
}
