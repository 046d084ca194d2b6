/*
 * Pulls frames until one carries a picture and returns it as a picture buffer; nextFrame passes
 * its throttle flag in readFrame's sync slot and always false for readFrame's throttle.
 */
package lib;

public class FramePlayer extends TimestampOffsetGrabber {

  public FramePlayer(String uri, boolean looping, String options, boolean drm, String codecName) {
    this(uri, looping, options, drm, codecName, (byte) 0);
  }

  public FramePlayer(String uri, boolean looping, String options, boolean drm, String codecName, byte _zero) {
    super(uri, null, looping, options, drm, codecName);
  }

  public final Frame2 nextFrame(boolean decode, boolean textures, boolean throttle, boolean peek) {
    return readFrame(source, decode, textures, throttle, false, peek);
  }

  public final PictureLoader fillTexture(PictureLoader buf, boolean throttle) {
    for(;;) {
      Frame2 frame = nextFrame(looping, true, throttle, hasFrame());
      if (frame == null)
        return null;
      if (frame.image == null)
        continue;
      // With throttle false the first picture frame returns buf as given, possibly null, with
      // nothing copied into it.
      if (!throttle)
        return buf;
      // Type 25 is copied straight into buf, created at player size if needed; other types go
      // through a BufferedImage into a new picture, and the converter is closed even if conversion
      // throws.
      if (getType() == 25) {
        if (buf == null)
          buf = PictureLoader.create(getWidth(), getHeight(), 0, true);
        Bytes.applyFrame(frame, buf, null);
        return buf;
      }
      RgbFrameConverter c = new RgbFrameConverter();
      try {
        buf = (PictureLoader) PictureLoader.createFrom(c.toBufferedImage(frame));
      }
      finally {
        c.close();
      }
      return buf;
    }
  }
}
