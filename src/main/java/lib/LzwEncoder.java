package lib;

import java.io.IOException;
import java.io.OutputStream;

/**
 * LZW encoder.
 */
final class LzwEncoder {
    private static final int EOF = -1;

    final int width;
    final int height;

    private final byte[] pixels;

    final int initCodeSize;

    int remaining; //the number of pixels need to encode

    int pixelIndex;

    int nBits;                        // number of bits/LZW Code

    int maxBits = 12;                 // max # bits/code

    int maxCode;                        // maximum LZW Code for the current nBits

    int maxMaxCode = 4096;              // code limit once nBits reaches maxBits

    int[] hashTable = new int[5003];

    int[] codeTable = new int[5003];

    int hashSize = 5003;

    int freeEntry = 0;    // first unused entry

    /**
     * When set, the next written code resets nBits to initBits.
     */
    boolean clearFlag = false;

    int initBits;

    int clearCode;

    int eofCode;

    private int curAccum = 0;

    private int curBits = 0;

    private int[] masks =
            {
                    0x0000, 0x0001, 0x0003, 0x0007, 0x000F,
                    0x001F, 0x003F, 0x007F, 0x00FF,
                    0x01FF, 0x03FF, 0x07FF, 0x0FFF,
                    0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF
            };

    int accumCount;

    private byte[] accum = new byte[256];

    LzwEncoder(int width, int height,
               byte[] pixels, int color_depth) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.initCodeSize = Math.max(2, color_depth);
    }

    // Add a character to the end of the current packet, and if it is 254
    // characters, flush the packet to the stream.
    private void storeByte(byte c, OutputStream outs) throws IOException {
        accum[accumCount++] = c;
        if (accumCount >= 254) {
            flushPacket(outs);
        }
    }

    // Clear out the hash table
    final void clearHash(int hsize) {
        for (int i = 0; i < hsize; ++i) {
            hashTable[i] = -1;
        }
    }

    /**
     * Flush the packet to the stream, and reset the accumulator
     */
    private void flushPacket(OutputStream outs) throws IOException {
        if (accumCount > 0) {
            outs.write(accumCount);
            outs.write(accum, 0, accumCount);
            accumCount = 0;
        }
    }

    final int readPixel() {
        if (remaining == 0)
            return EOF;

        --remaining;

        int pix = pixels[pixelIndex++];

        return pix & 0xff;
    }


    /**
     * Packs the given code into the bit accumulator and writes out full bytes.
     * Grows the code size when needed and, after the end-of-data code,
     * writes the remaining bits and flushes the packet.
     */
    final void writeCode(int code, OutputStream outs) throws IOException {
        curAccum &= masks[curBits];

        if (curBits > 0)
            curAccum |= (code << curBits);
        else
            curAccum = code;

        curBits += nBits;

        while (curBits >= 8) {
            storeByte((byte) (curAccum), outs);
            curAccum >>= 8;
            curBits -= 8;
        }

        /**
         * If the next entry is going to be too big for the code size,
         * then increase it, if possible.
         */
        if (freeEntry > maxCode || clearFlag) {
            if (clearFlag) {
                maxCode = (1 << (nBits = initBits)) - 1;
                clearFlag = false;
            } else {
                ++nBits;
                if (nBits == maxBits)
                    maxCode = maxMaxCode;
                else
                    maxCode = (1 << nBits) - 1;
            }
        }

        if (code == eofCode) {
            // At EOF, write the rest of the buffer.
            while (curBits > 0) {
                storeByte((byte) (curAccum), outs);
                curAccum >>= 8;
                curBits -= 8;
            }

            flushPacket(outs);
        }
    }
}
