/*
 * Renders either a rectangular cut-out or a per-pixel alpha mask onto a frame. When extraOptions
 * is set, the rectangle is drawn on the frame's canvas and the mask is ignored. Otherwise a
 * non-null mask is applied through applyMask over the whole frame or over the given region; with
 * neither, the frame is returned unchanged.
 */
package lib;

/**
 * Applies a mask or cut-out rectangles to a frame.
 */
public class MaskEffect extends ColorKeyMaskEffect
{
    private static void applyMask(PictureLoader dest, int startX, int startY, int endX, int endY, ParallelArrayMap mask, boolean invert, int maskXOffset, int maskYOffset, int mode)
    {
        final int[] dat = dest.copyPixels(null, true);
        final int width = dest.getRemaining();
        // With invert, the variant is the mode; without it, mode 0 becomes variant 1 and any other
        // mode becomes variant 0. Variant 0 runs the subtracting row task and any other variant
        // runs the keeping one, so invert true with MODE_OUTER (1) keeps only masked pixels.
        int variant;
        if (invert) {
            variant = mode;
        }
        else if (mode == 0) {
            variant = 1;
        }
        else {
            variant = 0;
        }

        switch (variant) {
            case 0:
                Concurrency.runParallel(startY, endY, new AlphaSubtractRow(mask, maskYOffset, width, startX, endX, maskXOffset, dat));
                break;
            default:
                Concurrency.runParallel(startY, endY, new AlphaMaskRow(mask, maskYOffset, width, dat, startX, endX, maskXOffset));
                break;
        }

        // The copied pixels are written back only when hasAlpha() is false.
        if (!dest.hasAlpha()) {
            dest.fromPixels(dat);
        }
    }

    @Override
    public final PictureLoader render(long time, PictureLoader in, int originX, int originY, int[] region)
    {
        if (extraOptions != null) {
            switch (blendMode) {
                case ModeConstants.MODE_INNER:
                    in.getCanvas().drawRegion(0, offsetX, offsetY, extraOptions.width, extraOptions.height).flush2();
                    break;
                default:
                    Canvas s1 = in.getCanvas();
                    int width = in.getRemaining();
                    int height = in.getFlags();
                    // Draws four strips around the rectangle. For a 100x80 frame, offset (10,20)
                    // and size 30x40, these are the top 100x20, the left 10x80, the right strip
                    // from x 40 with width 60, and the bottom strip from y 60 with height 20.
                    s1.drawRegion(0, 0, 0, width, offsetY);
                    s1.drawRegion(0, 0, 0, offsetX, height);
                    s1.drawRegion(0, offsetX + extraOptions.width, 0, width - offsetX - extraOptions.width, height);
                    s1.drawRegion(0, 0, offsetY + extraOptions.height, width, height - offsetY - extraOptions.height);
                    s1.flush2();
                    break;
            }
        }
        else if (mask != null) {
            if (region == null) {
                applyMask(in, 0, 0, in.getRemaining(), in.getFlags(), mask, invert, offsetX, offsetY, blendMode);
            }
            else {
                applyMask(in, originX, originY, originX + region[8], originY + region[9], mask, invert, offsetX, offsetY, blendMode);
            }
        }

        return in;
    }
}
