package lib;

import org.bytedeco.javacv.FrameGrabber;

/** A media source failed: JavaCV's {@link FrameGrabber.Exception} (an IOException) */
public class FrameGrabberException extends FrameGrabber.Exception {
    public FrameGrabberException(String message) {
        super(message);
    }

    public FrameGrabberException(String message, Throwable cause) {
        super(message, cause);
    }
}
