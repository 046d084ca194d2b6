package lib;

import java.io.IOException;
import java.io.InputStream;

/**

 * Input stream which decompresses data using the DEFLATE algorithm.
 * 
 */
abstract class DeflateInputStream extends ByteSource {
	/**
	 * Maximum size of the DEFLATE sliding window.
	 */
	private static final int WINDOW_SIZE = 32768;

	/**
	 * Minimum free space in the output buffer before another symbol is
	 * decoded.
	 */
	private static final int PADDING = 300;

	/**
	 * Receives data output immediately after it is decoded.
	 */
	private final byte[] outputBuffer;

	/**
	 * The DEFLATE sliding window.
	 */
	private final byte[] window;

	/**
	 * Index of the first byte in the output buffer that has not yet been
	 * passed to <b>writeOutput</b>.
	 */
	private int outputStart;

	/**
	 * Next byte to be read, end of the decoded data in the output buffer,
	 * and next write position in the sliding window.
	 */
	private int readPos, outputEnd, windowPos;

	/**
	 * Input data.
	 */
	private final InputStream input;

	/**
	 * If <b>true</b>, then no more data can be retrieved from the input
	 * stream.
	 */
	private boolean inputEnded;

	/**
	 * Cached input data in compressed form.
	 */
	private final byte[] inputChunk;

	/**
	 * Element 0 holds the buffered input bits, element 1 the number of
	 * valid bits.
	 */
	private final long[] bitBuffer;

	/**
	 * Literal/length decoder.
	 */
	private final short[] literalTree;

	/**
	 * Distance decoder.
	 */
	private final short[] distanceTree;
	
	/**
	 * Number of bytes of data remaining in the uncompressed block.
	 */
	private int inputRemaining;
	
	/**
	 * Total number of bytes output, kept within the 32-bit range.
	 */
	private long totalOut = 0;
    
    /**
     * Decoding state: 0 = read block header, 1 = decode block data,
     * 2 = final block finished, 3 = stream ended.
     */
    private byte state;
    
    /**
     * Last block in the compressed input file?
     */
    private boolean finalBlock;
    
    /**
     * Type of the current block (0=stored, 1=fixed, 2=dynamic).
     */
    private int blockType;
    
    /**
     * Pairs of extra bit count and base value for length codes 257-285.
     */
    private final int[] lengthBase;

    /**
     * Pairs of extra bit count and base value for distance codes.
     */
    private final int[] distanceBase;

	/**
	 * Creates a new DeflateInputStream for decompressing data from the
	 * given InputStream.
	 * 
	 * @param input compressed input data
	 */
	DeflateInputStream(InputStream input) {
        // Pairs of extra-bit count and base distance, indexed by distance code times two. For
        // example, code 4 reads 1 extra bit on top of base 5, giving distances 5 to 6.
        this.distanceBase = new int[] {
	           0,1,   0,2,   0,3,   0,4,   1,5,   1,7,
	           2,9,   2,13,  3,17,  3,25,  4,33,  4,49,
	           5,65,  5,97,  6,129, 6,193, 7,257, 7,385,
	           8,513, 8,769, 9,1025,9,1537,10,2049,10,3073,
	           11,4097,11,6145,12,8193,12,12289,13,16385,13,24577
	        };
	    this.outputStart = 0;
	    // Indexed by (symbol - 257) times two. For example, symbol 265 reads 1 extra bit on top of
	    // base 11 (lengths 11 to 12), and symbol 285 is always 258.
	    this.lengthBase = new int[] {
	           0,3, 0,4, 0,5, 0,6, 0,7, 0,8, 0,9, 0,10,
	           1,11, 1,13, 1,15, 1,17, 2,19, 2,23, 2,27, 2,31,
	           3,35, 3,43, 3,51, 3,59, 4,67, 4,83, 4,99, 4,115,
	           5,131, 5,163, 5,195, 5,227, 0,258
	        };
		this.outputEnd = 0;
	    this.readPos = 0;
	    this.windowPos = 0;
	    this.inputChunk = new byte[8];
		this.window = new byte[WINDOW_SIZE];
		this.input = input;
		this.inputEnded = false;
        this.state = 0;
        this.bitBuffer = new long[2];
        // Each tree node takes two shorts, so this holds 576 nodes for the literal/length tree and
        // 64 for the distance tree.
        this.literalTree = new short[1152];    
        this.distanceTree = new short[128];
		// PADDING keeps room for one more symbol after the free-space check passes, since a single
		// match writes at most 258 bytes.
		this.outputBuffer = 
			new byte[4096 + PADDING];
	}

	@Override
	public int available() {
		// Only decodes more when fewer than 4096 bytes are already buffered.
		if (this.outputEnd - this.readPos < 4096)
			fillOutput();
		return outputEnd - readPos;
	}
	
	protected abstract void writeOutput(byte[] buffer, int offset, int length);
		
	@Override
	public void close() {
		try {
			input.close();
		}
		catch (Throwable e) {
			// The input's checked IOException propagates unchanged without being declared.
			throw sneakyThrow(e);
		}
	}

	/**
	 * Assigns ordered lengths to the given set of codes and initializes 
	 * the Huffman tree.
	 * 
	 * @param codes the array of Huffman codes
	 * @param lengths the array of ordered length codes
	 * @param symbols symbols for this Huffman tree
	 * @param tree the Huffman tree datastructure
	 */
	private static void buildHuffmanTree(int[] codes, byte[] lengths, 
            int[] symbols, short[] tree) {
        // Node layout: tree[2n] is the child for bit 0, or -1 if n is a leaf. tree[2n+1] is the
        // child for bit 1, or the leaf's symbol. Node 0 is the root, and 0 as a child means no
        // branch has been assigned.
        for (int i=0; i < tree.length; i++)
            tree[i] = 0;
		int currentNode = 1;
		for (short i=0; i < codes.length; i++) {
			if (lengths[i] == 0) 
                continue;
			int node = 0;
			for (int j=0; j < lengths[i]; j++) {
				// Fails if a code runs through an existing leaf, or if a new child pair would not
				// fit in the array.
				if (tree[node << 1] == -1 || 
                        ((tree[node << 1] == 0) && 
                         ((currentNode + 2) << 1) > tree.length))
                    throw new IllegalArgumentException();
				if (tree[node << 1] == 0) {
                    currentNode++;
                    tree[node << 1] = (short)(currentNode - 1);
                    currentNode++;
                    tree[(node << 1) + 1] = (short)(currentNode - 1);
                }
                // Codes are walked low bit first, which is why callers bit-reverse them with
                // reverseCodes beforehand.
                node = tree[(node << 1) + 
                          ((codes[i] >>> j) & 1)];
            }
            tree[node << 1] = -1;
            tree[(node << 1) + 1] = (short)symbols[i];
		}
	}

	/**
	 * Copies <b>length</b> bytes from the sliding window starting at
	 * <b>windowPos</b> to <b>window</b> at <b>offsetOut</b>.
	 * 
	 * @param windowPos starting index for copying
	 * @param length number of bytes to copy
	 * @param window the destination array
	 * @param offsetOut starting index for output
	 */
	private void copyFromWindow(int windowPos, int length, 
            byte[] window, int offsetOut) {
		if (windowPos+length < WINDOW_SIZE)
			System.arraycopy(this.window, windowPos, 
                             window, offsetOut, length);
		else {
			System.arraycopy(this.window, windowPos, window, offsetOut, 
                             WINDOW_SIZE-windowPos);
			System.arraycopy(this.window, 0, window, offsetOut
				+ WINDOW_SIZE-windowPos, 
                length - (WINDOW_SIZE-windowPos));
		}
	}

	/**
	 * Copies <b>length</b> bytes from <b>input</b> starting at 
	 * <b>offsetIn</b> to the sliding window starting at <b>outputPos</b>. 
	 * 
	 * @param outputPos starting index for output
	 * @param length number of bytes to copy
	 * @param input input data buffer
	 * @param offsetIn starting index for the input
	 */
	private void copyToWindow(int outputPos, int length, 
            byte[] input, int offsetIn) {
		if (length+outputPos < WINDOW_SIZE)
			System.arraycopy(input, offsetIn, 
                             window, outputPos, length);
		else {
			System.arraycopy(input, offsetIn, window, outputPos, 
                             WINDOW_SIZE-outputPos);
			System.arraycopy(input, offsetIn + WINDOW_SIZE-outputPos, 
                             window, 0, length - (WINDOW_SIZE-outputPos));
		}
	}

	/**
	 * Given a reference to the bit buffer and a Huffman tree (fixed or
	 * dynamic), this method decodes the bit sequence and outputs the
	 * corresponding value.
	 * 
	 * @param bits reference to the sequence of input bits
	 * @param tree the Huffman tree
	 * @return the output value
	 * @throws IOException if the bits do not form a valid code
	 */
	private static int decodeSymbol(long[] bits, short[] tree) 
            throws IOException {
		int node = 0;
		while (true) {
			if (tree[node << 1] == -1) 
                return tree[(node << 1) + 1];
			// A node is decided after every consumed bit. Callers refill the buffer to 15 bits,
			// the longest code length, when it runs low.
			node = tree[(node << 1) + (int)(bits[0] & 1)];
			bits[0] >>>= 1;
			bits[1]--;
			// Reaching child 0 means the bits follow a branch no code was assigned to.
			if (node == 0) break;
		}
		throw new IOException("5");
	}
	
	/**
	 * For fixed Huffman blocks, this method initializes the codes and 
	 * lengths.
	 * 
	 * @param codes literal/length codes
     * @param lengths literal/length code lengths
     * @param distanceCodes distance codes
	 * @param distanceLengths distance code lengths
	 */
	private static void initFixedTables(int[] codes, byte[] lengths, 
            int[] distanceCodes, byte[] distanceLengths) {
		// Fixed code table: 0-143 get 8-bit codes from 0x30, 144-255 get 9-bit codes from 0x190,
		// 256-279 get 7-bit codes from 0, and 280-285 get 8-bit codes from 0xC0. For example,
		// literal 0 is 00110000.
		for (int i=0; i <= 143; i++) {
		    codes[i] = i + 0x30;
            lengths[i] = (byte) 8;
        }
        for (int i=144; i <= 255; i++) {
		    codes[i] = (i + 0x190) - 144;
            lengths[i] = (byte) 9;
        }
        for (int i=256; i <= 279; i++) {
		    codes[i] = i - 256;
            lengths[i] = (byte) 7;
        }
        for (int i=280; i < 286; i++) {
		    codes[i] = (i + 0xC0) - 280;
            lengths[i] = (byte) 8;
        }
        reverseCodes(codes, lengths);	
        // All 30 distance codes use 5 bits and equal their own symbol number before reversal.
        for (int i=0; i < 30; i++) {
			distanceCodes[i] = i;
            distanceLengths[i] = (byte) 5;
        }
        reverseCodes(distanceCodes, distanceLengths);
	}
	
	/**
	 * Assigns canonical prefix codes from the given code lengths in 
	 * preparation for the creation of a Huffman tree.
	 * 
	 * @param codes the array that will store the prefix codes
	 * @param lengths the array of pre-determined length codes
	 */
	private static void assignCodes(
            int[] codes, byte[] lengths) {
		int maxLength = 0;
		for (int i=0; i < lengths.length; i++)
			maxLength = (maxLength > lengths[i]) ? maxLength : lengths[i];
		maxLength++;
		
		short[] lengthCount = new short[maxLength];
		for (int i=0; i < lengths.length; i++)
			lengthCount[lengths[i]]++;
		int nextCode = 0;
		int[] firstCodes = new int[maxLength];
		// Unused symbols (length 0) must not shift the first code of length 1.
		lengthCount[0] = 0;
		for (int i=1; i < maxLength; i++) {
			// Canonical codes: lengths {2,1,3,3} give counts [0,1,1,2] and first codes 0, 2, 6, so
			// the symbols get 10, 0, 110, 111.
			nextCode = (nextCode + lengthCount[i-1]) << 1;
			firstCodes[i] = nextCode;
		}
		
		for (int i=0; i < codes.length; i++) {
			byte l;
			if ((l = lengths[i]) != 0)
				codes[i] = firstCodes[l]++;
		}
	}
	
	/**
	 * Refills the output buffer with new output data.
	 */
	private void fillOutput() {
	  try {
	    byte[] window = this.window;
		// Moves unread bytes to the front so the whole buffer tail is free for new output.
		System.arraycopy(this.outputBuffer, this.readPos, this.outputBuffer, 
                         0, this.outputEnd - this.readPos);
		this.outputEnd -= this.readPos;
		this.readPos = 0;
		
		// Only bytes decoded during this call are passed to writeOutput.
		outputStart = outputEnd;
		if (inputRemaining == 0 && bitBuffer[1] < 15)
            refillBits();
		while (outputBuffer.length - outputEnd > PADDING && 
               (bitBuffer[1] > 0 || inputRemaining > 0) && state != 3) {
            if (state == 0)
    			readBlockHeader();
            if (state == 1) {
                if (blockType == 0) {
                    if (inputRemaining > 0) {
                        // stored block, read bytes directly
                        int read = outputBuffer.length - outputEnd > 
                                                    inputRemaining ?
                            inputRemaining : outputBuffer.length - outputEnd;
                        // Stored data is read straight from the input. readBlockHeader has already
                        // emptied the bit buffer of whole bytes belonging to this block.
                        read = input.read(
                            outputBuffer, outputEnd, read);
                        copyToWindow(windowPos, read, outputBuffer, outputEnd);
                        outputEnd += read;
                        // The mask works because WINDOW_SIZE is a power of two.
                        windowPos = (windowPos + read) & (WINDOW_SIZE-1);
                        inputRemaining -= read;
                    }
                    else {
                        if (finalBlock)
                            state = 2;
                        else state = 0;
                        if (bitBuffer[1] < 15)
                        	refillBits();
                    }
                }
                else {
                    if (bitBuffer[1] < 15)
                        refillBits();
                    int symbol;
                    // LZ77 decompression
                    if ((symbol = decodeSymbol(bitBuffer, 
                    							literalTree)) < 0x100) {
                        window[windowPos] = (byte)symbol;
                        windowPos = (windowPos + 1) & (WINDOW_SIZE-1);
                        outputBuffer[outputEnd] = (byte)symbol;
                        outputEnd++;
                    } else if (symbol == 256) {
                        if (finalBlock)
                            state = 2;
                        else state = 0;
                    } else {
                        if (symbol > 285) 
                            throw new IOException("1");
                        int length = readBits(
                            lengthBase[(symbol-257) << 1]) + 
						  	lengthBase[((symbol-257) << 1) + 1];
                        if (bitBuffer[1] < 15)
                            refillBits();
                        symbol = decodeSymbol(bitBuffer, 
                                              distanceTree);
                        int dist = readBits(distanceBase[symbol << 1]) + 
                            distanceBase[(symbol << 1) + 1];
                        // The match source lies dist bytes back, wrapping around the circular
                        // window.
                        int windowPos2 = windowPos - dist;
                        windowPos2 += windowPos2 < 0 ? WINDOW_SIZE : 0;
                        // Copies in chunks of dist bytes so that overlapping matches repeat their
                        // pattern. With "abc" just written, dist 3 and length 7 give two full
                        // copies plus 1 byte: "abcabca".
                        int windowTimes = length / dist;
                        int arrayLength = length - dist * windowTimes;
                        for (int i=0; i < windowTimes; i++) {
                        	copyFromWindow(windowPos2, dist, outputBuffer, 
                        					outputEnd);
                            copyToWindow(windowPos, dist, outputBuffer, 
                                         outputEnd);
                            outputEnd += dist;
                            windowPos = (windowPos + dist) & (WINDOW_SIZE-1);
                        }
                        copyFromWindow(windowPos2, arrayLength, outputBuffer, 
                                       outputEnd);
                        copyToWindow(windowPos, arrayLength, outputBuffer, 
                        			 outputEnd);
                        outputEnd += arrayLength;
                        windowPos = (windowPos + arrayLength) & 
                        			(WINDOW_SIZE-1);
                    }
                    if (bitBuffer[1] < 15)
                        refillBits();
                }
        	}
            if (state == 2) {
            	state = 3;
                // Kept modulo 2^32.
                totalOut += (long)(outputEnd-outputStart);
                totalOut &= 0xffffffffL;
                // hand over the remaining output, then check the trailer
                writeOutput(outputBuffer, outputStart, 
                						outputEnd - outputStart);
                // Drops the bits left over from a partial byte so the trailer starts on a byte
                // boundary.
                readBits(bitBuffer[1] & 7);
                if (!readTrailer()) 
                    throw new IOException("2");
                return;
            }
    	}
        // The input ran out before the final block was finished.
        if (state != 3 && inputEnded && bitBuffer[1] <= 0 && 
                inputRemaining == 0)
            throw new IOException("2");
        if (state != 3) {
            totalOut += (long)(outputEnd-outputStart);
            totalOut &= 0xffffffffL;
			writeOutput(outputBuffer, outputStart, 
									outputEnd - outputStart);
        }
	  }
	  catch (Throwable e) {
		throw sneakyThrow(e);
	  }
	}
	
	/**
	 * Reads <b>n</b> bits from the input buffer and converts them to an 
	 * integer.
	 * 
	 * @param n the number of bits to read
	 * @return the integer representation of <b>n</b> extracted bits
	 * @throws IOException if the input cannot be read
	 */
	protected final int readBits(long n) throws IOException {
        if (n == 0)
            return 0;
		if (bitBuffer[1] < n)
			refillBits();
		// n must stay below 32 because the mask is built with an int shift.
		int value = (int)(bitBuffer[0] & ((1 << n) - 1) );
		bitBuffer[0] >>>= n;
		bitBuffer[1] -= n;
		return value;
	}
	
	/**
	 * Parses the next block header, which indicates the block length and
	 * distance/literal/length Huffman trees.
	 * 
	 * @throws IOException if the header is invalid or cannot be read
	 */
	private void readBlockHeader() throws IOException {
        int value;
		int[] dCodes = new int[30]; //distance codes
		int[] dLiterals = new int[30]; //distance symbols
		byte[] dLengths = new byte[30]; //distance code lengths
		int[] lCodes = new int[286]; //literal/length alphabet
		int[] lLiterals = new int[286];
		byte[] lengths = new byte[286];
		
		finalBlock = readBits(1) == 1;
        blockType = readBits(2);
        // Block type 3 is reserved.
        if (blockType == 3)
            throw new IllegalArgumentException();
            
		//fixed Huffman code
		if (blockType == 1) {
            initFixedTables(
                lCodes, lengths, dCodes, dLengths);
            for (int i=0; i < 286; i++)
                lLiterals[i] = i;
            for (int i=0; i < 30; i++)
                dLiterals[i] = i;
            buildHuffmanTree(lCodes, lengths, 
                             lLiterals, literalTree);
            buildHuffmanTree(dCodes, dLengths, 
                             dLiterals, distanceTree);
        }
		//dynamic Huffman code
		else if (blockType == 2) {
		    int hlit = readBits(5); // 5 bits: number of length codes - 257 
            								//(257-286)
		    int hdist = readBits(5); // 5 bits: number of distance codes - 1 
                            					//(1-32)
		    int hclen = readBits(4); 
		    // hlit and hdist can encode up to 288 and 32 codes, more than the 286 and 30 these
		    // arrays hold.
		    if (hlit + 257 > lengths.length || hdist + 1 > dLengths.length)
		        throw new IOException("4");
		    int[] order = { //order of the bit length code lengths
		            0x10, 0x11, 0x12, 0, 8, 7, 9, 6, 0xa, 
		            5, 0xb, 4, 0xc, 3, 0xd, 2, 0xe, 1, 
		            0xf };
		    int[] identity = new int[] {
		            0, 1, 2, 3, 4, 5, 6, 7, 8, 
                    9, 10, 11, 12, 13, 14, 15, 16, 
                    17, 18 };
		    byte[] codeLengths = new byte[19];
		    int[] dynamicCodes = new int[19];
            
            // The code-length code lengths arrive in this fixed order. Any that are not sent stay
            // 0.
            for (int i=0; i < hclen + 4; i++) 
                codeLengths[order[i]] = (byte)readBits(3);
            
		    assignCodes(dynamicCodes, codeLengths);
		    reverseCodes(dynamicCodes, codeLengths);
		        // 38 nodes cover the tree for 19 code-length symbols.
		        short[] hlbTree = new short[76];
         buildHuffmanTree(
             dynamicCodes, codeLengths, identity, hlbTree);
         for (int i=0; i < 286; i++) lengths[i] = 0;
         for (int i=0; i < 30; i++) dLengths[i] = 0;
         int i = 0;
         byte currentLen = 0;
         // Literal/length and distance lengths form one run-length sequence, so a repeat may cross
         // from one alphabet into the other.
         while (i < hlit + 257 + hdist + 1) {
        	 if (bitBuffer[1] < 15)
        		 refillBits();
        	 int op;
        	 int n;
        	 if ((op = decodeSymbol(bitBuffer, 
        			  				hlbTree)) < 16) {
        			currentLen = (byte)op;
        			n = 1;
        	 }
        	 else if (op == 16) {
                    // 16 repeats the previous length 3-6 times, 17 writes 3-10 zeros, and 18
                    // writes 11-138 zeros.
                    n = readBits(2) + 3;
             } else if (op == 17) {
                    currentLen = 0;
                    n = readBits(3) + 3;
             } else if (op == 18) {
                    currentLen = 0;
                    n = readBits(7) + 11;
             } else {
                    n = op;
             }
        	 // A repeat may not run past the declared number of lengths.
        	 if (n > hlit + 257 + hdist + 1 - i)
        		 throw new IOException("4");
        	 for (int j=0; j < n; j++) {
        		 if (i < hlit + 257)
        			 lengths[i] = currentLen;
        		 else dLengths[i - (hlit + 257)] = currentLen;
        		 i++;
        	 }
        	 
         }

         assignCodes(lCodes, lengths);
         for (i=0; i < 286; i++) lLiterals[i] = i;
                reverseCodes(lCodes, lengths);
         buildHuffmanTree(lCodes, lengths, 
                          lLiterals, literalTree);

         for (i=0; i < 30; i++) dLiterals[i] = i;
                    assignCodes(
                        dCodes, dLengths);

                    reverseCodes(dCodes, dLengths); 

               buildHuffmanTree(dCodes, dLengths, 
                                   dLiterals, distanceTree); 
		}
		// no compression
            else {
                // Stored blocks start at a byte boundary.
                readBits(bitBuffer[1] & 7);
                inputRemaining = readBits(8) |
                		   (readBits(8)<<8);
                if (bitBuffer[1] < 15)
                    refillBits();
                // NLEN must be the one's complement of LEN. For example, LEN 5 requires NLEN
                // 0xFFFA.
                if (inputRemaining + (readBits(8) | 
                                      (readBits(8)<<8)) != 0xFFFF)
                    throw new IOException("3");
                // Bytes already in the bit buffer belong to the block and are emptied first. After
                // alignment, the bit count is a multiple of 8.
                while (bitBuffer[1] != 0 && inputRemaining > 0) {
                    value = readBits(8);
                    window[windowPos] = (byte)value;
                    windowPos = (windowPos + 1) & (WINDOW_SIZE-1);
                    outputBuffer[outputEnd] = (byte)value;
                    outputEnd++;
                    inputRemaining--;
                }
            }
            state = 1;
	}

	/**
	 * Reads and returns the next byte in the stream. Returns -1 once the
	 * stream ends.
	 */
	@Override
	public int read() {
        if (outputEnd - readPos == 0) 
            fillOutput();
        if (outputEnd - readPos == 0 && (inputEnded || state == 3))
            return -1;
		// Converts the signed byte to 0-255.
		long value =  (long)(outputBuffer[readPos++] + 256) & 0xFF;
		return (int)value;
	}
	
	/**
	 * Copies up to <b>length</b> decoded bytes into <b>buffer</b> at
	 * <b>offset</b>, or only skips them if <b>isRead</b> is false.
	 * 
	 * @param buffer
	 * @param offset
	 * @param length
	 * @return the number of bytes transferred, or -1 if there were none
	 */
	private int transfer(byte[] buffer, int offset, long length, 
            boolean isRead) {
        if (outputEnd - readPos < 4096)
            fillOutput();
        int available = available();
        // Never transfers more than is currently buffered.
        int minimum = (int)(length > available ? available : length);
        if (isRead)
            System.arraycopy(
                outputBuffer, readPos, buffer, offset, minimum);
        readPos += minimum;
        return minimum == 0 ? -1 : minimum;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) {
		return transfer(buffer, offset, length, true);
	}

	@Override
	public long skip(long n) {
		return transfer(null, 0, n, false);
	}
	
	/**
	 * Reads compressed bytes from the input and adds them to the bit 
	 * buffer.
	 * 
	 * @throws IOException if the input cannot be read
	 */
	private void refillBits() throws IOException {
        if (inputEnded) {
            return;
        }
		// Reads whole bytes up to a total of 63 bits, so the shift below never reaches 64. For
		// example, 15 buffered bits allow 6 more bytes, giving 63.
		int times = (int)((8 - bitBuffer[1] / 8) - 1);
		int read = input.read(inputChunk, 0, times);
		if (read == -1)
			inputEnded = true;
		for (int i=0; i < read; i++) {
			bitBuffer[0] &= ~(0xFFL << bitBuffer[1]);
			// Adding 256 avoids sign extension of negative bytes.
			if (inputChunk[i] < 0) {
				bitBuffer[0] |= ((long)inputChunk[i] + 256) 
								<< bitBuffer[1];
			} else bitBuffer[0] |= (long)inputChunk[i] << bitBuffer[1];
			bitBuffer[1] += 8L;
		}
	}
	
	/**
	 * Reverses the bits in each code. This eliminates the need to 
	 * reverse every incremental group of bits input as a number.
	 * 
	 * @param codes
	 * @param lengths
	 */
	private static void reverseCodes(int[] codes, byte[] lengths) {
        // For example, code 110 with length 3 becomes 011. Unused symbols (length 0) become 0.
        for (int i=0; i < codes.length; i++) {
            int reverse = 0;
            int code = codes[i];
            for (int j = 0; j < lengths[i]; j++) 
                reverse = (reverse | ((code >>> j) & 0x1)) << 1;
            codes[i] = reverse >>> 1;	
        }
	}

    abstract protected boolean readTrailer() throws IOException;

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown) throws T {
		// T is inferred as RuntimeException at call sites, so checked exceptions pass through
		// undeclared. The return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}
}
