/*
 * Frame grabber exception whose message-only constructor appends a hint about setting the FFmpeg
 * log callback.
 */
package lib;

public final class FFmpegException extends FrameGrabberException {
    public FFmpegException(String message) {
        super(message + " (For more details, make sure FFmpegLogCallback.set() has been called.)");
    }

    public FFmpegException(String message, Throwable cause) {
        // Here the message passes through unchanged; only the single-argument constructor adds the
        // hint.
        super(message, cause);
    }
}
