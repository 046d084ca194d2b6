/*
 * Lets many SharedOutput instances share one static AudioSink, with at most one instance, held in
 * active, forwarding audio and controls to it. open reuses the shared sink when the key is equal,
 * the sink is not realtime and rate, bit depth and channel count match. Otherwise it stops the old
 * sink and opens and prepares a new one. Most control calls forward only when a sink exists and
 * this instance is active, while close stops the sink without touching active. Each instance's
 * error handler goes into a static map whose values are copied into listeners.
 */
package lib;

public final class SharedOutput extends AudioSink {
    private float volume;
    private static FilterKey currentKey;
    private static AudioSink current;
    /**
     * Only this instance forwards to current, and null means none does; a new instance claims it
     * only when it is null.
     */
    private static SharedOutput active;
    private static SortedMap registry2 = new FlexMap();
    static EventHandler[] listeners = null;

    public static void open(FilterKey key, StreamFormat format) {
        SharedOutput prev = active;
        if (current != null) {
            // frameSize is shifted left by 3, that is times 8, to compare with format.bitDepth, so
            // 2 matches 16.
            if (key.equals(currentKey) && !current.isRealtime() && current.sampleRate == format.rate && (current.frameSize << 3) == format.bitDepth && current.frameCount() == format.channels) {
                return;
            }

            active = null;
            current.stop();
            current = null;
        }

        currentKey = key;
        current = AudioSink.open2(key, format, false, 1000.0, 1000);
        current.setErrorHandler(new SharedDispatcher());
        current.prepare();
        // Restores the instance that was active on entry, which was set to null while the old sink
        // was stopped.
        active = prev;
    }

    public static void close() {
        if (current == null) {
            return;
        }

        current.stop();
        current = null;
    }

    public SharedOutput(StreamFormat format) {
        super(format);

        this.volume = 1.0F;
        if (active == null) {
            active = this;
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        if (enabled) {
            // Taking over clears the sink's buffered audio and applies this instance's own stored
            // volume, replacing whatever the previous owner had set.
            if (active != this) {
                if (current != null) {
                    current.clearBuffer();
                    current.setVolume(volume);
                }
                active = this;
            }
        } else if (active == this) {
            if (current != null) {
                current.clearBuffer();
            }
            active = null;
        }
    }

    @Override
    public final void setVolume(float volume) {
        // The volume is kept even when inactive or with no sink, so it is applied later when this
        // instance is enabled.
        this.volume = volume;
        if (current == null) {
            return;
        }
        if (active == this) {
            current.setVolume(volume);
        }
    }

    @Override
    public final boolean isRealtime() {
        // Needs an open sink: with current null this throws NullPointerException.
        return current.isRealtime();
    }

    @Override
    public final void writeBytes(byte[] bytes, int length) {
        // Raw byte writes are rejected, so audio reaches the shared sink only through render.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void render(float[][] channels, int channelCount, int offset, int size) {
        if (current == null) {
            return;
        }
        if (active == this) {
            current.render(channels, channelCount, offset, size);
        }
    }

    @Override
    public final void render(float[][] data) {
        super.render(data);
    }

    @Override
    public final synchronized void prepare() {
    }

    @Override
    public final synchronized void stop() {
    }

    @Override
    public final void drain() {
        if (current == null) {
            return;
        }
        if (active == this) {
            current.drain();
        }
    }

    @Override
    public final void clearBuffer() {
        if (current == null) {
            return;
        }
        if (active == this) {
            current.clearBuffer();
        }
    }

    @Override
    public final void pause() {
        if (current == null) {
            return;
        }
        if (active == this) {
            current.pause();
        }
    }

    @Override
    public final void resume() {
        if (current == null) {
            return;
        }
        if (active == this) {
            current.resume();
        }
    }

    @Override
    public final void setErrorHandler(EventHandler listener) {
        // Each instance keeps one handler in the shared map, replacing its earlier one, and all
        // values are then copied into a fresh array assigned to listeners.
        registry2.put(this, listener);
        EventHandler[] handlers = new EventHandler[registry2.size()];
        registry2.valuesArray(handlers);
        listeners = handlers;
    }
}
