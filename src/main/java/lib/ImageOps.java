/*
 * Converts packed ARGB pixels to quantized gray levels, and finds the first non-background pixel
 * along each row or column of a pixel grid. In posterize, each pixel's channels become one level
 * through luminance, scaleClamped snaps that level to a step grid, and the pixel is repacked with
 * its own alpha. Inputs above a size threshold are handed to Concurrency.runParallel with a
 * PosterizeRowTask instead. scanRotated picks which lines to walk and in what order, and delegates
 * each line to scanRowEdge or scanColumnEdge, which add at most one point per line to the
 * destination list.
 */
package lib;

public class ImageOps extends ImageScaler {
    ImageOps() {
    }

    /**
     * Returns a single gray level for the given channels, computed by the selected algorithm.
     */
    public static int luminance(int r, int g, int b, int algorithm) {
        // Codes below 2 or above 15 fall to the plain average, for example (200+100+50)/3 = 116.
        // Case 5 weights gamma-2.2 channels and then applies the inverse power.
        switch (algorithm) {
            case 2:
                return (int) (0.299f * r + 0.587f * g + 0.114f * b);
            case 3:
                return (int) (0.2126f * r + 0.7152f * g + 0.0722f * b);
            case 4:
                return (int) (0.2627f * r + 0.678f * g + 0.0593f * b);
            case 5:
                return (int) Math.pow((Math.pow(r, 2.2) * 0.2973D + Math.pow(g, 2.2) * 0.6274D + Math.pow(b, 2.2) * 0.0753D), 0.45454545454545453D);
            case 6:
                // Addition binds tighter than the shift, so this is (max+min)>>1.
                return MathUtils.max(r, g, b) + MathUtils.min(r, g, b) >> 1;
            case 7:
                return MathUtils.max(r, g, b);
            case 8:
                return MathUtils.min(r, g, b);
            case 9:
                return r;
            case 10:
                return g;
            case 11:
                return b;
            case 12:
                return g + b >> 1;
            case 13:
                return r + b >> 1;
            case 14:
                return r + g >> 1;
            case 15:
                // The integer average divided by 255.0 lies in 0..1, so rounding gives 0 or 255
                // only. For example, 116/255.0 is about 0.45, which rounds to 0.
                return (int) (Math.round((r + g + b) / 3 / 255.0) * 255.0);
            default:
                return (r + g + b) / 3;
        }
    }

    /**
     * Positive values are incremented before scaling. Any product with bits above the low byte,
     * including a negative one, becomes 255. For example, value 3 and factor 64 give 4*64 = 256,
     * which becomes 255.
     */
    static int scaleClamped(int value, int factor) {
        if (value > 0) {
            value++;
        }

        int product = factor * value;

        if ((product & ~255) != 0) {
            product = 255;
        }

        return product;
    }

    public static int[] posterize(int[] source, int offset, int count, int mode, int factor, int[] target) {
        // Factor 4 gives a step of 64. A factor of 0, or above 256, leads to division by zero.
        int quantizedStep = 256 / factor;
        // At or below this count, pixels are processed inline from the last index down to the
        // first.
        if (count <= 307200) {
            while (--count >= 0) {
                int pixel = source[count + offset];

                int alpha = (pixel & -16777216) >>> 24;
                int red = pixel >>> 16 & 255;
                int green = pixel >>> 8 & 255;
                int blue = pixel & 255;

                int gray = luminance(red, green, blue, mode);


                // For example, gray 130 with step 64 gives 2, and scaleClamped(2, 64) gives 3*64 =
                // 192.
                int gridStep = gray / quantizedStep;
                gridStep = scaleClamped(gridStep, quantizedStep);

                // The target is indexed from zero, while the source is read at offset.
                target[count] = packArgbChannels(alpha, gridStep, gridStep, gridStep);
            }

            return target;
        }

        Concurrency.runParallel(0, count, new PosterizeRowTask(source, offset, mode, quantizedStep, target));

        return target;
    }

    /**
     * Keyfill 90 scans right to left and 270 scans left to right. A row made entirely of
     * outsideColor adds nothing.
     */
    private static void scanRowEdge(int y, ObjectList2 destination, int keyfill, int[] pixels, int stride, int width, int outsideColor) {
        switch (keyfill) {
            case 90:
                int rowStart = y * stride;
                int x = width;
                while (true) {
                    if(--x < 0) {
                        return;
                    }
                    if (pixels[rowStart + x] != outsideColor) {
                        destination.add(new Point2(x, y));
                        return;
                    }
                }

            case 270:
                rowStart = y * stride;
                x = 0 + width;
                for (int i = 0; i < x; i++) {
                    if (pixels[rowStart + i] != outsideColor) {
                        destination.add(new Point2(i, y));
                        return;
                    }
                }
                return;
            default:
                throw new IllegalArgumentException(String.valueOf(keyfill));
        }
    }

    /**
     * Keyfill 0 scans top-down and 180 scans bottom-up, walking the column by stride.
     */
    private static void scanColumnEdge(int x, ObjectList2 destination, int keyfill, int[] pixels, int stride, int height, int outsideColor) {
        switch (keyfill) {
            case 0:
                height += 0;
                for (int i = 0; i < height; i++) {
                    if (pixels[i * stride + x] != outsideColor) {
                        destination.add(new Point2(x, i));
                        return;
                    }
                }
                return;
            case 180:
                while (true) {
                    if (--height < 0) {
                        return;
                    }
                    if (pixels[height * stride + x] != outsideColor) {
                        destination.add(new Point2(x, height));
                        return;
                    }
                }
            default:
                throw new IllegalArgumentException(String.valueOf(keyfill));
        }
    }

    /**
     * Angle 0 walks rows top-down, 90 walks columns right to left, 180 walks rows bottom-up, and
     * 270 walks columns left to right. Keyfill must be 90 or 270 for row angles and 0 or 180 for
     * column angles, or the helper throws.
     */
    public static void scanRotated(ObjectList2 destination, int angle, int keyfill, int[] pixels, int stride, int width, int height, int outsideColor) {
        switch (angle) {
            case 0:
                for (int i = 0; i < height; i++) {
                    scanRowEdge(i, destination, keyfill, pixels, stride, width, outsideColor);
                }

                break;
            case 90:
                for (int i = width; --i >= 0; ) {
                    scanColumnEdge(i, destination, keyfill, pixels, stride, height, outsideColor);
                }

                break;
            case 180:
                for (int i = height; --i >= 0; ) {
                    scanRowEdge(i, destination, keyfill, pixels, stride, width, outsideColor);
                }

                break;
            case 270:
                for (int i = 0; i < width; i++) {
                    scanColumnEdge(i, destination, keyfill, pixels, stride, height, outsideColor);
                }

                break;
            default:
                throw new IllegalArgumentException(String.valueOf(angle));
        }

        destination.trim();
    }
}
