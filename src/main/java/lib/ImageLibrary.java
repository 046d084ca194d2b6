/*
 * JNA mapping of a native image function that works on int pixel buffers.
 */
package lib;

import com.sun.jna.Library;

public interface ImageLibrary extends Library {

    int image(long time, int[] colors, int stride,
        int x, int y, int w, int h,
        int[] args
    );
}
