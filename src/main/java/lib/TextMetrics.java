package lib;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Measures text set in a font. */
public final class TextMetrics
{
  private static final Graphics2D measure = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

  private TextMetrics()
  {}

  /** The height of one line of text in the font: ascent, descent and leading. */
  public static int lineHeight( FontLoader font)
  {
    synchronized (measure) {
      return measure.getFontMetrics( font.font).getHeight();
    }
  }
}
