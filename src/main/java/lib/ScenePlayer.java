/*
 * Plays the scene: rebuildSchedule makes a MediaStream per timed clip, hands still pictures to a
 * RepaintTask and subtitle renderers to the overlay, and sets up the audio sink and buffer.
 * configure must run first so frameIntervalMs is set, and reset then starts the stream threads and
 * the picture task. Streams call onVideoFrame and onAudioFrame, which block in waitForDeadline
 * until the shared clock reaches their deadline. seekTo, pause and setRate move that clock and
 * notify waitLock to release waiters, while mixed audio returns through onEvent on its way to
 * frameSink.
 */
package lib;

import java.util.Iterator;
import java.util.Map;

public class ScenePlayer extends ExportCallbacks implements EventListener {
    /**
     * Maps each clip layer to its MediaStream; picture and subtitle clips are kept elsewhere.
     */
    public final SortedMap activeNodes = new FlexMap();
    private final ProjectFile settings;
    private final ScenePlayerPanel host;
    private double frameIntervalMs;
    /**
     * While playing, this is the wall-clock origin, so elapsedTime is (now - playbackTime) *
     * playbackRate; while paused, pause and seekTo(pos, false) store the position divided by the
     * rate.
     */
    public volatile long playbackTime = 0;
    private volatile double nextFrameTime = 0;
    /**
     * Set when a type-97 layer is added and cleared when one is removed with an empty buffer;
     * while set, late video frames are thinned and onVideoFrame leaves the marker bar alone.
     */
    private volatile boolean seeking = false;
    public volatile boolean streaming;
    public AudioSink frameSink;
    private AsyncRenderBuffer frameBuffer;
    private final Object waitLock = new Object();
    private float playbackRate = 1;
    private byte tickCounter = 0;
    private final RepaintTask updater;

    // Packs the track and clip indices into a single key
    private static int packKey(int trackIdx, int clipIdx) {
        // Addition binds before the shift, so the track index is taken from an all-ones upper
        // field and the clip index fills the low 8 bits, or 16 when above 255. Track 2, clip 3
        // gives 0xFFFFFD03; track 2, clip 300 gives 0xFFFD012C.
        return clipIdx > 0xFF ? -trackIdx + 0xFFFF << 16 | clipIdx : -trackIdx + 0xFFFFFF << 8 | clipIdx;
    }

    public ScenePlayer(ProjectFile settings, ScenePlayerPanel host) {
        this.settings = settings;
        this.host = host;
        this.streaming = host.getSession().getPlayerView().isAudioOn();
        this.updater = new RepaintTask(this);
    }

    public final void configure() {
        host.getOverlay().setSize(settings.width, settings.height);
        frameIntervalMs = 1000.0 / settings.frameRate;
    }

    /**
     * Only clips whose width equals one of three session values are scheduled, and clips matching
     * the second value count as audio. Old streams are stopped and awaited before new ones take
     * the same packed keys; the method always returns true.
     */
    public final boolean rebuildSchedule() {
        int kind1 = host.getSession().readValue(315);
        int kind2 = host.getSession().readValue(316);
        int kind3 = host.getSession().readValue(317);
        boolean realtime = host.getSession().getPlayerView().hasSavedState();
        if (!activeNodes.isEmpty() && ((MediaStream)activeNodes.values().iterator().next()).done)
            stop();
        MediaTrack root = settings.app.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
        int audioCount = 0;
        for (int c = root.childCount(); --c >= 0; ) {
            TimelineTrack m = root.getItem(c).getBody();
            for (int n = m.childCount(); --n >= 0; ) {
                Layer o = m.getClip(n);
                if (o.width == kind2) audioCount++;
            }
        }
        // With no audio clips, the sink and buffer are dropped and streaming is turned off.
        if (audioCount == 0) {
            streaming = false;
            if (frameSink != null) frameSink.stop();
            frameSink = null;
            frameBuffer = null;
            seeking = false;
        } else {
            String outDev = host.getSession().window.source.session.getWorkspace().getStatusPanel().getAudioList().describe();
            FilterKey cfg = AudioSink.lookup(AudioSink.registeredNames().elements(), outDev, 4);
            StreamFormat fmt = new StreamFormat(settings.sampleRate, 32, settings.channels);
            if (frameSink != null) frameSink.stop();
            // The old buffer is detached first so it stops calling onEvent.
            if (frameBuffer != null) frameBuffer.setListener(null, null);
            frameSink = AudioFocusProcessor.createSource(fmt, cfg, 1000.0, 100);
            if (AudioFocusProcessor.isExclusiveFocus() && realtime) frameSink.setEnabled(true);
            fmt.channels = settings.channels;
            if (settings.enabled)
                frameBuffer = new CachedAccumulator(fmt.channels, fmt.rate);
            else
                frameBuffer = new AsyncRenderBuffer(fmt.channels, fmt.rate);
            frameBuffer.setListener(this, frameBuffer);
        }
        for (MediaStream u : (Iterable<MediaStream>) activeNodes.values())
            u.stop(true);
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
        // an old stream leaves the picture as it closes: before the new one of its index comes in (one whose
        // thread never started doesn't close)
        for (MediaStream u : (Iterable<MediaStream>) activeNodes.values())
            for (long end = System.currentTimeMillis() + 1000; !u.isDone() && System.currentTimeMillis() < end; )
                Thread.yield();
        activeNodes.copy2();
        RepaintTask task = this.updater;
        // Pictures are flushed and copied effect lists cleared before copy2 runs on the picture
        // task's maps.
        Iterator entries = task.activeEntries.values().iterator();
        while (entries.hasNext()) {
            KeyValue entry = (KeyValue)entries.next();
            if (entry.value != null) ((PictureLoader) entry.value).flush();
            ((ObjectList2)entry.key).clear();
        }
        task.activeEntries.copy2();
        task.pendingTasks.copy2();
        host.getOverlay().releaseLayers();
        for (int c = root.childCount(); --c >= 0; ) {
            TimelineTrack m = root.getItem(c).getBody();
            for (int n = 0, count = m.childCount(); n < count; n++) {
                Layer o = m.getClip(n);
                if (o.width != kind1 && o.width != kind2 && o.width != kind3) continue;
                switch (o.getTypeCode()) {
                    default:
                        // Streams get the audio buffer's sample count and width, or zeros without
                        // audio; type-97 clips also share the buffer and are told the audio clip
                        // count.
                        MediaStream u = new MediaStream(this, o, packKey(c, n), frameBuffer == null ? 0 : frameBuffer.samples.length, frameBuffer == null ? 0 : frameBuffer.width());
                        if (o.getTypeCode() == 97) u.attachCache(frameBuffer, audioCount);
                        activeNodes.put(o, u);
                        break;
                    // Picture clips are loaded, registered hidden in both maps, then have their
                    // effects applied.
                    case 105: {
                        RepaintTask task1 = this.updater;
                        int key = packKey(c, n);
                        Layer overlay = o;
                        ValueNode entry = new ValueNode(new ObjectList(), null, 0, 0, 0, 0, 0, 0, 0);
                        task1.resetState(overlay, entry);
                        task1.activeEntries.put(Integer.valueOf(key), entry);
                        task1.pendingTasks.put(overlay, new MapEntry(Integer.valueOf(key), Boolean.FALSE));
                        RepaintTask.applyEffects(overlay.children, entry);
                        break;
                    }
                    case 116: {
                        OverlayLayer logic = host.getOverlay();
                        SsaSubtitleRenderer ass = ((SubtitleDocument)o).renderer;
                        KeyValue prev = (KeyValue)logic.layers.putValue(c, new Record6(ass, 0, 0, null, 0, 0));
                        if (prev != null) ((SubtitleRenderer) prev.key).close();
                        for (Effect effect : (Iterable<Effect>) o.children.elements()) {
                            if (effect instanceof PositionSettings)
                                applyTagEvent(o, effect);
                        }
                        break;
                    }
                }
            }
        }
        return true;
    }

    public final int indexOf(Layer track) {
        Integer key = updater.lookupIndex(track);
        if (key != null) return key.intValue();
        MediaStream u = (MediaStream)activeNodes.get(track);
        return u == null ? -1 : u.index;
    }

    public final void pause() {
        for (MediaStream u : (Iterable<MediaStream>) activeNodes.values())
            u.pause();
        if (frameSink != null) frameSink.pause();
        // After seekTo(pos, true), playbackTime is wallTime - pos/rate + 100; subtracting the 100
        // again turns it into pos/rate plus the wall time played since, which is the paused form.
        // A seek to 5000 at 1,000,000 gives 995,100, and pausing at 1,002,000 stores 7000.
        if (playbackTime > 0) {
            long now = playbackTime - 100;
            playbackTime = System.currentTimeMillis() - now;
        }
    }

    public final void seekTo(long pos, boolean play) {
        try {
            Deque2 paused = new QueueStore();
            for (Map.Entry entry : (Iterable<Map.Entry>) activeNodes.keys()) {
                Layer lyr = (Layer)entry.getKey();
                MediaStream u = (MediaStream)entry.getValue();
                // Streams whose layer ends at or before pos are only repositioned and keep
                // running; the rest are paused here and handled below.
                if (pos >= lyr.getEndPosition()) {
                    u.seekFrame(pos);
                    continue;
                }
                u.pause();
                paused.append(u);
            }
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
            for (MediaStream u : (Iterable<MediaStream>) paused.elements()) {
                u.pauseOutput();
                u.seekFrame(pos);
                // Each paused stream's time offset restarts at its clip start; clips not yet
                // reached go to host.scheduleSource.
                u.timeOffset = u.item.startTime;
                if (pos < u.item.startTime)
                    host.scheduleSource(u.index);
            }
            if (play)
                playbackTime = System.currentTimeMillis() - (long)(pos / playbackRate) + 100;
            else
                playbackTime = (long)(pos / playbackRate);
            nextFrameTime = 0 - frameIntervalMs;
            if (frameBuffer != null) {
                // The buffer's timestamp restarts at pos and queued output is dropped, so
                // onEvent's timing follows the seek.
                frameBuffer.version = pos;
                frameSink.clearBuffer();
            }
            if (play) {
                for (MediaStream u : (Iterable<MediaStream>) paused.elements())
                    u.resume();
            }
            updater.wakeUp();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sums every stream's videoSource into one array of settings.channels floats, then divides
     * each stream that also has an audioSource by that total. The sum must be complete before any
     * division, hence the two passes.
     */
    private void blendLayers(){
        float[] mixBuffer = new float[settings.channels];
        for (MediaStream u : (Iterable<MediaStream>) activeNodes.values()) {
            if (u.videoSource != null)
                AsyncRenderBuffer.accumulateRow(mixBuffer, u.videoSource);
        }
        for (MediaStream u : (Iterable<MediaStream>) activeNodes.values()) {
            IntList audio = u.audioSource;
            if (audio != null && u.videoSource != null)
                AsyncRenderBuffer.divideRows(u.videoSource, audio, mixBuffer);
        }
    }

    public final void reset() {
        if (frameSink != null) frameSink.drain();
        String threadLabel = this.getClass().getSimpleName();
        for (MediaStream u : (Iterable<MediaStream>) activeNodes.values()) {
            u.reset();
            u.startThread(threadLabel);
        }
        blendLayers();
        playbackTime = 0;
        nextFrameTime = 0;
        maybeSync(0);
        if (!updater.isIdle())
            this.updater.start(-1, true);
    }

    public final void stop() {
        updater.stop(true);
        if (frameBuffer != null)
            frameBuffer.setListener(null, null);
        for (MediaStream u : (Iterable<MediaStream>) activeNodes.values())
            u.stop(true);
        if (frameSink != null) frameSink.stop();
        host.detach();
    }

    /**
     * Returns the index of the track holding the clip, the same index rebuildSchedule stores
     * subtitle renderers under, or -1 if no track holds it.
     */
    private int findIndex(Layer target) {
        MediaTrack root = settings.app.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
        for (int c = root.childCount(); --c >= 0; ) {
            TimelineTrack m = root.getItem(c).getBody();
            for (int n = m.childCount(); --n >= 0; ) {
                if (m.getClip(n) == target) return c;
            }
        }
        return -1;
    }

    private void applyTagEvent(Layer track, Effect effect) {
        if (track == null) {
            assert false;
            return;
        }
        // Only type-116 layers whose width equals the session's count send their PositionSettings
        // on to the overlay.
        if (track.getTypeCode() == 116 && ((TypeEntry)track).width == host.getSession().getCount()) {
            if (effect instanceof PositionSettings) {
                PositionSettings geo = (PositionSettings) effect;
                onGeometry(findIndex(track), geo.offsetX, geo.offsetY, geo.scaleX, geo.scaleY);
            }
        }
    }

    /**
     * Re-renders picture layers first. Layers without a stream get subtitle geometry; effects
     * supporting type 102 replace the stream with one of the same index, and other effects make it
     * swap buffers. blendLayers then runs again.
     */
    public final void processEvent(Layer track, Effect effect) {
        try {
            updater.render(track);
            MediaStream u = (MediaStream)activeNodes.get(track);
            if (u == null) {
                applyTagEvent(track, effect);
                return;
            }
            if (effect.supportsType(102)) {
                boolean live = host.getSession().getPlayerView().hasSavedState();
                u.stop(true);
                while (u.running) Thread.sleep(1);
                MediaStream n = new MediaStream(this, track, u.index, frameBuffer == null ? 0 : frameBuffer.samples.length, frameBuffer == null ? 0 : frameBuffer.width());
                activeNodes.put(track, n);
                if (track.getTypeCode() == 97) n.attachCache(frameBuffer, 1);
                n.pause();
                n.reset();
                n.startThread(this.getClass().getSimpleName());
                // With saved player-view state, the new stream joins the running clock; otherwise
                // it is only positioned at playbackTime.
                if (live) {
                    n.seekFrame(elapsedTime());
                    n.resume();
                } else
                    n.seekFrame(playbackTime);
            } else
                u.swapBuffers();
            blendLayers();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * From RepaintTask, startX and startY are 0 and scaleX and scaleY are the picture size, so
     * params[8] and params[9] hold width and height. orientation and alignment carry the x and y
     * offset, padLeft and padTop the right and bottom edges, and the next four the
     * CenteredFilterEffect values.
     */
    @Override
    protected final void onLayout(Layer track, int key, int startX, int startY, int scaleX, int scaleY, int orientation, int alignment, int padLeft, int padTop, int padRight, int padBottom, int blur, int shadow, PictureLoader image, int color, ObjectList2 effects) {
        ScenePlayerPanel host = this.host;
        int[] params = new int[14];
        params[0] = startX; params[1] = startY;
        params[2] = scaleX; params[3] = scaleY;
        params[4] = orientation; params[5] = alignment;
        params[6] = padLeft; params[7] = padTop;
        params[8] = scaleX - startX; params[9] = scaleY - startY;
        params[10] = padRight; params[11] = padBottom;
        params[12] = blur; params[13] = shadow;
        if (image == null) {
            image = PictureLoader.create(params[8], params[9], 256, true);
            ScenePlayerPanel.trackBitmap(image);
        }
        boolean inactive = !track.isEnabled();
        Record6 entry = new Record7(params, image, null, inactive, color & 0x0F, effects, track);
        KeyValue prev = (KeyValue)host.overlayTable.putValue(key, entry);
        if (prev != null && prev.value != image) ((PictureLoader)prev.value).flush();
        this.host.syncTo(elapsedTime());
    }

    /**
     * Enables the layer's slot at index. Type-97 layers turn seeking on, and picture layers resync
     * the host when the picture task has layers and allFramesReady holds.
     */
    @Override
    protected final void onAdd(Layer track, int index) {
        host.setEnabledAt(track.isEnabled(), index, true);
        if (track.getTypeCode() == 97)
            seeking = true;
        else if (track.getTypeCode() == 105) {
            if (allFramesReady(host, activeNodes)) {
                if (!updater.isIdle())
                    host.syncTo(elapsedTime());
            }
        }
    }

    /**
     * Returns false as soon as a type-118 stream's index is one that host.supportsKind accepts;
     * returns true when there are no streams.
     */
    private static boolean allFramesReady(ScenePlayerPanel host, SortedMap activeNodes) {
        Iterator it = activeNodes.keys().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Layer track = (Layer)entry.getKey();
            MediaStream u = (MediaStream)entry.getValue();
            if (track.getTypeCode() == 118 && host.supportsKind(u.index))
                return false;
        }
        return true;
    }

    /**
     * Disables the layer's slot. When nothing is buffered, allFramesReady holds and the player
     * view has saved state, the marker bar is updated and playback rewinds, paused, to zero.
     */
    @Override
    protected final void onRemove(Layer track, int index) {
        host.setEnabledAt(track.isEnabled(), index, false);
        if (frameBuffer != null && track.getTypeCode() == 97 && frameBuffer.isEmpty())
            seeking = false;
        try {
            if (frameBuffer != null && !frameBuffer.isEmpty()
                    || !allFramesReady(host, activeNodes))
                return;
            synchronized (this) {
                if (!host.getSession().getPlayerView().hasSavedState()) return;
                host.getSession().getPlayerView().createMarkerBar().setSecondary(false, false);
            }
            // The layer's stream is taken out so seekTo(0, false) leaves it alone, then set to 0
            // directly and put back; picture layers wake the picture task instead.
            MediaStream u = (MediaStream)activeNodes.remove(track);
            seekTo(0, false);
            if (u == null){
                if(track.getTypeCode() == 105){
                    updater.wakeUp();
                }
            }
            else {
                u.seekFrame(0);
                activeNodes.put(track, u);
            }
            maybeSync(0);
        } catch (Exception e) {
            Log.log((byte) 6, e);
        }
    }

    @Override
    protected final void onStop(int index) {
        ScenePlayerPanel host = this.host;
        KeyValue old = (KeyValue)host.overlayTable.remove(Integer.valueOf(index));
        if (old == null) old = (KeyValue)host.keyTable.remove(Integer.valueOf(index));
        if (old != null) ((PictureLoader)old.value).flush();
    }

    /**
     * Waits on the shared lock until the given playback-time deadline or a wake-up.
     * Returns true if the deadline has already passed or the media stream is done.
     */
    private boolean waitForDeadline(MediaStream u, long deadline) {
        try {
            long currentTime = elapsedTime();
            // With deadline 5040 at elapsed 5000, the stream waits up to 40 ms. A notify from a
            // seek or rebuild ends the wait early, and the result then only tells whether the
            // stream finished.
            long remaining = deadline - currentTime;
            if (remaining < 0) return true;
            if (u.isDone()) return true;
            if (remaining == 0) return false;
            synchronized (waitLock) {
                waitLock.wait(remaining);
            }
            return u.isDone();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected final void onVideoFrame(int name, long deadline, MediaStream u, Frame2 frame) {
        // While seeking, a late or finished frame is dropped if its stream's timeOffset is past
        // the deadline; otherwise it is drawn and timeOffset moves 1000 ms beyond it, so late
        // frames for the next second are dropped.
        if (waitForDeadline(u, deadline))
            if (seeking) {
                if (u.timeOffset > deadline) return;
                u.timeOffset = deadline + 1000;
            }
        ScenePlayerPanel host = this.host;
        int id = name;
        Frame2 src = frame;
        TripleEntry edata = (TripleEntry)host.overlayTable.get(Integer.valueOf(id));
        if (edata != null) {
            int[] position = (int[])edata.key;
            PictureLoader bitmap = (PictureLoader)edata.value;
            int[] tempBuffer = (int[])edata.third;
            int[] result;
            synchronized (bitmap) {
                // into the layer's own picture, which the scene draws at the layer's place
                result = Bytes.compositeFrame(src, 0, 0, position[8], position[9], bitmap, tempBuffer);
            }
            edata.third = result;
        }
        // Syncs at most once per frame interval: at 40 ms, a frame at 1000 moves the next sync to
        // 1040.
        if (deadline >= nextFrameTime) {
            nextFrameTime = deadline + frameIntervalMs;
            host.syncTo(deadline);
            if (seeking) return;
            try {
                // no audio plays: the time follows each picture (maybeSync counts the audio's 1 ms blocks)
                host.getSession().getMarkerBar().setValueInternal(deadline, 0, true, true);
            } catch (Exception e) {
                Log.log((byte) 4, e);
            }
        }
    }

    @Override
    protected final void onText(int index, String text, int style, int colorCode) {
        host.getOverlay().setText(index, text, style, colorCode);
    }

    @Override
    protected final void onGeometry(int index, int x, int y, float scaleX, float scaleY) {
        host.getOverlay().setLayerSize(index, x, y, scaleX, scaleY);
    }

    /**
     * Handles subtitle data, and late or finished frames are dropped. Stride-1 sources decode into
     * the overlay cache and set bounds and duration, with position 0 clearing the duration; other
     * sources pass the bytes as UTF-8 text with the deadline.
     */
    @Override
    protected final void onAudioFrame(int streamIndex, long remaining, MediaStream u, Frame2 frame) {
        try {
            if (waitForDeadline(u, remaining))
                return;
            OverlayLayer player = host.getOverlay();
            if (1 == u.source.getStride()) {
                if (u.source.getPosition() == 0) {
                    player.setDuration(0);
                    return;
                }
                u.source.decodeInto(frame.subtitleData, frame.extra, player.getCache());
                player.bounds3.setBounds(u.source.getRegion());
                player.setDuration(u.source.getPosition());
                return;
            }
            player.setSubtitleData(streamIndex, new String(frame.subtitleData.array(), "UTF-8"), remaining, u.source);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected final int getAudioTrack() {
        // Needs frameBuffer, which rebuildSchedule leaves null when there are no audio clips.
        return frameBuffer.samples.length;
    }

    protected final long elapsedTime() {
        // playbackTime 995,100, now 1,002,000 and rate 1.5 give 10,350.
        return (long)((System.currentTimeMillis() - playbackTime) * playbackRate);
    }

    /**
     * Keeps the position unchanged across the rate change. On the running clock, the origin moves
     * so elapsedTime stays the same: elapsed 6000 with new rate 2 puts playbackTime at now - 3000,
     * and 3000 * 2 = 6000. In the paused form, the stored value is scaled by old rate over new
     * rate.
     */
    public final void setRate(float rate, boolean realtimeClock) {
        if (realtimeClock) {
            long pos = (long)(elapsedTime() / rate);
            playbackTime = System.currentTimeMillis() - pos;
        } else
            playbackTime = (long)((long)(playbackTime * playbackRate) / rate);
        // Comes last, because both branches read the old rate.
        playbackRate = rate;
    }

    private void maybeSync(long deadline) {
        tickCounter++;
        // Starting from 0, the 11th call moves the marker bar and resets the counter.
        if (tickCounter > 10) {
            tickCounter = 0;
            host.getSession().getMarkerBar().setValueInternal(deadline, 0, true, true);
        }
    }

    /**
     * The audio buffer calls this with mixed samples. It sleeps until the clock reaches the
     * block's timestamp, moves the marker bar, and plays the block when streaming; an interrupt or
     * any other error stops playback.
     */
    @Override
    public final void onEvent(int eventType, Object payload, Object source) {
        float[][] audioData = (float[][])payload;
        AsyncRenderBuffer renderer = (AsyncRenderBuffer)source;
        try {
            long timestamp = renderer.version;
            long elapsed = timestamp - this.elapsedTime();
            if (elapsed > 0)
                Thread.sleep(elapsed);
            this.maybeSync(timestamp);
            if (this.streaming)
                this.frameSink.render(audioData);
        } catch (InterruptedException interrupted) {
            this.stop();
        } catch (Exception error) {
            Log.log((byte) 4, error);
            this.stop();
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception is thrown unchanged. With T
        // inferred as RuntimeException, callers need not declare it, and the return type lets them
        // write throw for flow analysis.
        throw (T) thrown;
    }
}
