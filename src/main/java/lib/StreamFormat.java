/*
 * Mutable audio format of sample rate, bit depth and channel count, 8000, 8 and 1 by default,
 * whose equality compares all three fields.
 */
package lib;

public final class StreamFormat {
    public int rate;

    public int bitDepth;

    public int channels;

    public StreamFormat() {
        this.rate = 8000;
        this.bitDepth = 8;
        this.channels = 1;
    }

    public StreamFormat(int rate, int bitDepth, int channels) {
        this.rate = rate;
        this.bitDepth = bitDepth;
        this.channels = channels;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof StreamFormat) {
            StreamFormat other = (StreamFormat) obj;

            if (this.rate == other.rate && this.bitDepth == other.bitDepth && this.channels == other.channels) {
                return true;
            }
        }

        return false;
    }
}
