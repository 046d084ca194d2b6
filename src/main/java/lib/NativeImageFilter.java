/*
 * Runs the loaded library's image function over a picture's pixels during render, and can copy,
 * write and read its whole state. getSelf shares the loaded library but clones values, so a copy
 * can change its options on its own. writeFields and readFields use the same field order: path,
 * media type, config map, values, then library path. readFields loads the library again from the
 * stored path, and it only works on an instance that has no library yet.
 */
package lib;

import com.sun.jna.Native;

import java.io.File;

public final class NativeImageFilter extends RangeFilterBase {

    public NativeImageFilter(File libraryPath,
            int mediaType, JsonObject config,
            File libraryFile) {
        super(libraryPath, mediaType, config, libraryFile);
    }

    public NativeImageFilter() {}

    private NativeImageFilter(
            File libraryPath, JsonObject config, int mediaType,
            int[] args, ImageLibrary library, File libraryFile) {
        super(libraryPath, config, mediaType, args, library, libraryFile);
    }

    @Override
    public final Effect getSelf() {
        // A shared library is fine here because only the value array is per-instance state that
        // can change.
        return new NativeImageFilter(
            this.file, this.config, this.mediaType,
            (int[]) ArrayUtils2.cloneArray(this.values),
            this.library, this.libraryFile);
    }

    @Override
    public final void writeFields(ValueWriter buffer) {
        buffer.writeString(this.file.getAbsolutePath());
        buffer.writeInt(this.mediaType);
        buffer.writeStringMap(this.config);
        int[] iarr = this.values;
        ValueWriter writer = buffer;
        if (iarr != null) {
            int l = iarr.length;
            int[] arr = iarr;
            ValueWriter writer2 = writer;
            // Writes the length first and then the entries from the last index down to 0; a null
            // array is written as length -1.
            writer.writeInt(l);
            for (; --l >= 0; ) {
                writer2.writeInt(arr[l]);
            }
        } else {
            writer.writeInt(-1);
        }
        buffer.writeString(this.libraryFile.getAbsolutePath());
    }

    @Override
    public final void readFields(ValueReader buffer, String libraryName, File librarySource) {
        // Rejects instances that already hold a library, such as ones built by the loading
        // constructor or by getSelf.
        if (this.library != null)
            throw new UnsupportedOperationException();
        this.file = new File(buffer.readString(-1));
        this.mediaType = buffer.readInt();
        this.config = buffer.readStringMap(
            new JsonObject(), -1, -1);
        this.values = buffer.readIntArray();
        this.libraryFile = new File(buffer.readString(-1));
        this.library = Native.load(
            this.libraryFile.getAbsolutePath(),
            ImageLibrary.class);
    }

    @Override
    public final PictureLoader render(long l, PictureLoader pic, int imageType,
            int flags, int[] colors) {
        // Only the 105 media type is processed; any other type returns pic unchanged.
        if (this.mediaType == 105) {
            if (colors == null) {
                int[] pixels = pic.copyPixels(null, true);
                // Whole-picture pass: stride and width are both getRemaining, height is getFlags,
                // and the origin is 0,0.
                this.library.image(l, pixels, pic.getRemaining(),
                    0, 0, pic.getRemaining(), pic.getFlags(), this.values);

                if (!pic.hasAlpha())
                    pic.fromPixels(pixels);
            } else {
                if (pic.hasAlpha()) {
                    int[] arr = pic.copyPixels(null, true);
                    this.library.image(l, arr, pic.getRemaining(),
                        colors[0], colors[1], colors[8], colors[9], this.values);
                } else {
                    // Reads the region into a compact buffer with stride equal to its width. For
                    // colors[8]=4 and colors[9]=3, that is 12 ints processed at 0,0 and then
                    // written back at colors[0], colors[1].
                    int[] arr = new int[colors[8] * colors[9]];
                    pic.readRegion(arr, 0, colors[8],
                        colors[0], colors[1], colors[8], colors[9]);
                    this.library.image(l, arr, colors[8],
                        0, 0, colors[8], colors[9], this.values);
                    pic.withPixels(arr, colors[8],
                        colors[0], colors[1], colors[8], colors[9]);
                }
            }
        }
        return pic;
    }
}
