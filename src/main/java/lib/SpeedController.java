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
        p.counter = 0;
        if (factor == 0.1F) {
            p.period = 0;
            p.repeat = 10;
            p.skip = 0;
        } else if (factor == 0.25F) {
            p.period = 0;
            p.repeat = 4;
            p.skip = 0;
        } else if (factor == 0.5F) {
            p.period = 0;
            p.repeat = 2;
            p.skip = 0;
        } else if (factor == 1.0F) {
            p.period = 0;
            p.repeat = 1;
            p.skip = 0;
        } else if (factor == 1.5F) {
            p.period = 3;
            p.repeat = 1;
            p.skip = 1;
        } else if (factor == 2.0F) {
            p.period = 2;
            p.repeat = 1;
            p.skip = 1;
        } else {
            if (factor != 4.0F) {
                throw new IllegalArgumentException(String.valueOf(factor));
            }
            p.period = 4;
            p.repeat = 1;
            p.skip = 3;
        }
        p.period = Math.round(p.period * p.scale);
        p.skip = Math.round(p.skip * p.scale);
    }

    @Override
    protected final void renderBlock(byte[] data, int offset, EventHandler callback, int number, float[][] buffers, int samples) {
        if (pacer.period == 0 && pacer.repeat == 1) {
            super.renderBlock(data, offset, callback, number, buffers, samples);
            return;
        }

        boolean skipBlock;
        if (pacer.period != 0) {
            pacer.counter++;
            if (pacer.counter == pacer.period) {
                pacer.counter = 0;
                skipBlock = false;
            } else if (pacer.counter <= pacer.skip) {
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

        if (callback == null) {
            int i = pacer.repeat;
            while (--i >= 0) {
                writeBytes(data, offset);
            }
            return;
        }
        int i = pacer.repeat;
        while (--i >= 0) {
            writeBytes(data, offset);
            callback.onEvent(number, buffers, samples);
        }
    }
}
