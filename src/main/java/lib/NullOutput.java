/*
 * Audio sink that discards everything: it reports itself disabled, and its volume, write, prepare,
 * drain and stop calls do nothing.
 */
package lib;

public final class NullOutput extends AudioSink {
    public NullOutput(StreamFormat format) {
        super(format);
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final void setVolume(float volume) {
    }

    @Override
    public final void writeBytes(byte[] buffer, int length) {
    }

    @Override
    public final void prepare() {
    }

    @Override
    public final void drain() {
    }

    @Override
    public final void stop() {
    }
}
