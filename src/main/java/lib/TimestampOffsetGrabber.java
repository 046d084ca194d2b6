package lib;

import java.io.InputStream;

// Grabber that offsets frame timestamps and can wrap around to the start
public class TimestampOffsetGrabber extends FilteredFrameGrabber {
    public boolean wrapAround = false;
    private long timeOffset = 0;
    public TimestampOffsetGrabber(String resource, InputStream source, boolean cache, String format, boolean enabled, String options) {
        super(resource, source, cache, format, enabled, options);
    }

    @Override
    public void advance(long position, boolean isRewind) {
        long timeSpan = source.convertTime(1000000);
        // With a span of 400 and position 1000, the offset becomes 800 and the next line advances
        // to 200. A non-positive span leaves the offset at 0 and the position unchanged.
        timeOffset = timeSpan > 0 ? timeSpan * (position / timeSpan) : 0; // whole spans before the position
        if (timeSpan > 0 && position >= timeSpan) position %= timeSpan;
        super.advance(position, isRewind);
    }

    @Override
    public Frame2 readFrame(Canvas2 output, boolean isContentOnly, boolean isKeyframeOnly, boolean doAdjustPosition, boolean captionsAreFull, boolean captionsAreTime) {
        Frame2 returned = super.readFrame(output, isContentOnly, isKeyframeOnly, doAdjustPosition, captionsAreFull, captionsAreTime);
        if (returned == null) {
			if (wrapAround) { // reset timing, and ask for the first frame again
                timeOffset += output.convertTime(1000000);
                // The retry reads from the start. If it also returns null, null is returned.
                super.advance(0, true);
                returned = super.readFrame(output, isContentOnly, isKeyframeOnly, doAdjustPosition, captionsAreFull, captionsAreTime);
                if (returned != null) returned.timestamp += timeOffset;
            }
        } else returned.timestamp += timeOffset; // shift by the accumulated offset
        return returned;
    }
}
