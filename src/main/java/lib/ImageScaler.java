/*
 * Scales a region of a packed ARGB array into another array, either nearest-neighbor or through
 * one of two bilinear row tasks chosen by mode. Each scaling pass gives Concurrency.runParallel
 * the destination row range 0 to destHeight and a row task. scaleSmooth breaks large reductions
 * into halving steps kept in a scratch buffer, which it returns for reuse.
 */
package lib;

// Image scaler with multi-level smoothing
public class ImageScaler extends ColorUtil {
    ImageScaler() {}

    public static int[] scaleNearest(int[] src, int srcStride, int srcOffsetX, int srcOffsetY,
        int srcWidth, int srcHeight, int[] dest, int destStride, int destOffsetX, int destOffsetY,
        int destWidth, int destHeight) {
        ChainedListener event = new NearestScaleTask(destOffsetY * destStride + destOffsetX, destStride,
                destWidth, (double) srcWidth / destWidth, (double) srcHeight / destHeight, dest, src,
                srcOffsetY * srcStride + srcOffsetX, srcStride);
        Concurrency.runParallel(0, destHeight, event);
        return dest;
    }

    private static void scaleRows(boolean mode, int[] src, int srcStride, int srcX, int srcY,
        int srcWidth, int srcHeight, int[] dest, int destStride, int destX,
        int destWidth, int destHeight) {
        // Using size minus one keeps the extra right and lower neighbor that the bilinear task
        // reads inside the source region.
        float scale1 = (float) (srcWidth - 1) / destWidth;
        float scale2 = (float) (srcHeight - 1) / destHeight;
        if (mode) {
            Concurrency.runParallel(0, destHeight, new BilinearScaleTask(src, srcStride, srcX, srcY, dest,
                    destStride, destX, destWidth, scale1, scale2));
            return;
        }

        Concurrency.runParallel(0, destHeight, new BilinearRowTask(src, srcStride, srcX, srcY, dest,
                destStride, destX, destWidth, scale1, scale2));
    }

    // Below half the source size, the image is halved step by step in buffer before the final scale
    public static int[] scaleSmooth(boolean mode, int[] buffer, int[] pixels, int pixelStride,
            int srcX, int srcY, int srcWidth, int srcHeight, int[] dest, int destStride, int destWidth, int destHeight) {
        int halfWidth = srcWidth >>> 1;
        int halfHeight = srcHeight >>> 1;
        // One pass is enough when either target dimension is at least half the source; the buffer
        // is then returned untouched and may be null.
        if (destWidth >= halfWidth || destHeight >= halfHeight) {
            scaleRows(mode, pixels, pixelStride, srcX, srcY, srcWidth, srcHeight,
                      dest, destStride, 0, destWidth, destHeight);
            return buffer;
        }

        if (buffer == null) {
            // The buffer is srcWidth wide and halfHeight tall. Each later level is at most half as
            // wide as the one before, so all levels fit side by side.
            buffer = new int[srcWidth * halfHeight];
        }

        int outputStride = srcWidth;
        scaleRows(mode, pixels, pixelStride, srcX, srcY, srcWidth, srcHeight,
                  buffer, outputStride, 0, halfWidth, halfHeight);

        // Levels are laid out left to right: srcOffset is the column of the current level and
        // destOffset is where the next one goes, so a pass never reads what it writes.
        int srcOffset = 0;
        int destOffset = halfWidth;
        int width = halfWidth;
        int height = halfHeight;
        int nextWidth = halfWidth >>> 1;
        int nextHeight = halfHeight >>> 1;

        // For example, 800x600 to 100x75 writes 400x300 at column 0, then 200x150 at column 400.
        // It stops there because 100x75 is not larger than the target, and the final pass scales
        // the 200x150 level into dest.
        while (nextWidth > destWidth || nextHeight > destHeight) {
            scaleRows(mode, buffer, outputStride, srcOffset, 0, width, height, buffer,
                      outputStride, destOffset, nextWidth, nextHeight);
            srcOffset += width;
            width = nextWidth;
            height = nextHeight;
            nextWidth >>>= 1;
            nextHeight >>>= 1;
            destOffset += width;
        }

        scaleRows(mode, buffer, outputStride, srcOffset, 0, width, height, dest,
                  destStride, 0, destWidth, destHeight);
        return buffer;
    }
}
