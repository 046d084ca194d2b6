/*
 * Audio sink that changes playback speed by skipping or repeating whole rendered blocks. The
 * pattern lives in an ObjectDumper built from the rate divided by 40. setVolume reads its argument
 * as a speed factor, sets a repeat count in level or a skip cycle in depth and offset, then scales
 * depth and offset by the pacer's ratio. renderBlock applies that pattern to each block.
 */
package lib;

public abstract class SpeedController extends AudioSink {
    private final ObjectDumper pacer;

    public SpeedController(StreamFormat format) {
        super(format);

        this.pacer = new ObjectDumper(((float) format.rate) / 40.0F);
    }

    // Maps the speed factor to a skip/repeat pattern for the rendered blocks
    @Override
    public final void setVolume(float factor) {
        ObjectDumper p = pacer;
        p.count = 0;
        // Floats are compared exactly, so only 0.1, 0.25, 0.5, 1, 1.5, 2 and 4 are accepted and
        // anything else throws. Factors below 1 repeat each block level times, while factors above
        // 1 skip blocks.
        if (factor == 0.1F) {
            p.depth = 0;
            p.level = 10;
            p.offset = 0;
        } else if (factor == 0.25F) {
            p.depth = 0;
            p.level = 4;
            p.offset = 0;
        } else if (factor == 0.5F) {
            p.depth = 0;
            p.level = 2;
            p.offset = 0;
        } else if (factor == 1.0F) {
            p.depth = 0;
            p.level = 1;
            p.offset = 0;
        } else if (factor == 1.5F) {
            p.depth = 3;
            p.level = 1;
            p.offset = 1;
        } else if (factor == 2.0F) {
            p.depth = 2;
            p.level = 1;
            p.offset = 1;
        } else {
            if (factor != 4.0F) {
                throw new IllegalArgumentException(String.valueOf(factor));
            }
            p.depth = 4;
            p.level = 1;
            p.offset = 3;
        }
        // Only depth and offset are scaled by ratio and rounded; level keeps its value.
        p.depth = Math.round(p.depth * p.ratio);
        p.offset = Math.round(p.offset * p.ratio);
    }

    @Override
    protected final void renderBlock(byte[] data, int offset, EventHandler callback, int number, float[][] buffers, int samples) {
        // Factor 1 (depth 0, level 1) goes through the superclass unchanged.
        if (pacer.depth == 0 && pacer.level == 1) {
            super.renderBlock(data, offset, callback, number, buffers, samples);
            return;
        }

        boolean skipBlock;
        // count runs from 1 to depth. Blocks with count <= offset are skipped, and the block where
        // count reaches depth resets the counter and plays. With ratio 1, factor 2 skips one block
        // in two, factor 1.5 skips one in three and factor 4 skips three in four.
        if (pacer.depth != 0) {
            pacer.count++;
            if (pacer.count == pacer.depth) {
                pacer.count = 0;
                skipBlock = false;
            } else if (pacer.count <= pacer.offset) {
                skipBlock = true;
            } else {
                skipBlock = false;
            }
        } else {
            skipBlock = false;
        }
        if (skipBlock) {
            return;
        }

        // Without a callback, the block is written level times; with one, the callback fires after
        // every write, so it also sees each repeat.
        if (callback == null) {
            int i = pacer.level;
            while (--i >= 0) {
                writeBytes(data, offset);
            }
            return;
        }
        int i = pacer.level;
        while (--i >= 0) {
            writeBytes(data, offset);
            callback.onEvent(number, buffers, samples);
        }
    }
}
