package lib;

import java.io.IOException;

/** A stream that could not be decoded. */
public class DecoderException extends IOException {
  public DecoderException(String message) {
    super(message);
  }

  public DecoderException(String message, Throwable cause) {
    super(message, cause);
  }
}
