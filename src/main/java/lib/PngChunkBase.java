/*
 * Stores a chunk's four-byte type, four-byte CRC and body, computing the CRC over the type
 * followed by the body. computeCrc writes the calculated value into the CRC array, while
 * isCrcValid compares it with whatever was stored there.
 */
package lib;

abstract class PngChunkBase {
    private final byte[] crc;
    private final byte[] type;
    private byte[] data;

    protected PngChunkBase(byte[] type) {
        this.crc = new byte[4];
        this.type = new byte[4];

        // Copies type.length bytes, so a type longer than four bytes makes arraycopy throw and a
        // shorter one leaves trailing zero bytes.
        System.arraycopy(type, 0, this.type, 0, type.length);
    }

    public PngChunkBase setData(byte[] newData) {
        this.data = newData;
        return this;
    }

    public byte[] getType() {
        return this.type;
    }

    public byte[] getCrc() {
        return this.crc;
    }

    protected int calcCrc() {
        Crc32Checksum checksum;
        (checksum = new Crc32Checksum()).update(this.getType());
        checksum.update(this.getData());

        return ~checksum.crc;
    }

    public PngChunkBase computeCrc()  {
        Bytes.writeInt(this.calcCrc(), getCrc());
        return this;
    }

    protected final int readInt(int offset) {
        return Bytes.readInt(this.getData(), offset, 4);
    }

    public boolean isCrcValid() {
        int crc = this.calcCrc();
        int crc2 = Bytes.readInt(getCrc(), 0, 4);

        return crc == crc2;
    }

    public byte[] getData() {
        return this.data;
    }

    @Override
    public String toString() {
        // Decodes the type bytes with the platform default charset.
        return new String(this.getType(), 0, this.getType().length);
    }
}
