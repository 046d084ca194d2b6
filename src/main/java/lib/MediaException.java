package lib;

import java.io.IOException;

/** A media file or device that could not be opened or read. */
public class MediaException extends IOException {
  public MediaException(String message) {
    super(message);
  }

  public MediaException(String message, Throwable cause) {
    super(message, cause);
  }
}
