/*
 * A Layer backed by a subtitle file; its renderer parses the file, and the layer's duration is
 * taken from the last subtitle end time. Both constructors throw UnsupportedOperationException
 * with string 1000019 when the renderer reports empty. The restoring constructor leaves renderer
 * null if the file cannot be read, so the effect hooks check for null. Font chooser effects push
 * their font settings into the renderer.
 */
package lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public final class SubtitleDocument extends Layer {

  public final SsaSubtitleRenderer renderer;

  /**
   * Accepts "srt" in any letter case, or any extension SsaSubtitleRenderer recognises.
   */
  public static boolean isSubtitleFile(String path) {
    String ext = FileUtils.getExtension(path);
    return StringUtils.equalsIgnoreCase("srt", ext) || SsaSubtitleRenderer.isSsaExtension(
        ext);
  }

    public static SsaSubtitleRenderer createRenderer(File file)
    {
        try
        {
            // charset of the file, or null for the platform default
            String charset = FileUtils.readText(file);
            // The open stream is handed to the renderer and is not closed here.
            FileInputStream inputStream = new FileInputStream(file);
            InputStreamReader reader;
            if (charset == null) {
                reader = new InputStreamReader(inputStream);
            } else {
                reader = new InputStreamReader(inputStream, charset);
            }

            BufferedReader bufferedReader = new BufferedReader(reader);
            String ext = FileUtils.getExtension(file.getName());

            // SSA extensions get SsaSubtitleRenderer; every other extension, srt included, gets
            // AssReader.
            if (SsaSubtitleRenderer.isSsaExtension(ext)) {
                return new SsaSubtitleRenderer(bufferedReader);
            }
            else {
                return new AssReader(bufferedReader);
            }
        } catch (Throwable thrown) {
            // File-not-found and unsupported charset names propagate unchecked from here.
            throw rethrowUnchecked(thrown);
        }
    }

  public SubtitleDocument(File file, int trackCount, StringTable table) {
    super(file, trackCount, -1, null,-1L);
    this.renderer = createRenderer(file);
    if (this.renderer.isEmpty5()) {
      throw new UnsupportedOperationException(table
          .getString(1000019, null));

    } else {
        setDuration(this.renderer.getLastEnd());
    }
  }

  protected SubtitleDocument(ValueReader reader, IntList stack, String path, File file,
      StringTable table) {
    super(reader, stack, path,file);
    // An unreadable file yields a null renderer and no duration instead of an exception.
    if (!getFile().canRead()) {
      this.renderer = null;
    }
    else {
        this.renderer = createRenderer(getFile());
        if (this.renderer.isEmpty5()) {
            throw new UnsupportedOperationException(table.getString(1000019, null));
        }
        else {
            setDuration(this.renderer.getLastEnd());
        }
    }
  }

  @Override
  public final void addEffect(Effect eff, ActionDispatcher dispatcher) {
    super.addEffect(eff, dispatcher);
    if (eff instanceof FontChooserField && this.renderer != null) {
      FontChooserField field;
        // "Default" is mapped to a null font name; equals on the literal also tolerates a null
        // fontName.
        if ("Default".equals((field = ((FontChooserField) eff)).fontName)) {
        this.renderer.configure(null, field.fontSize, field.scale);

      } else {
          this.renderer.configure(field.fontName, field.fontSize, field.scale);
      }
    }
  }

  @Override
  public final void addItem(Effect fi) {
    super.addItem(fi);
    if (fi instanceof FontChooserField && this.renderer != null) {
      // Adding a font chooser item resets the renderer to the fixed values 21 and 4096 with no
      // font name.
      this.renderer.configure(null, 21, 4096);
    }
  }

  @Override
  public final boolean isHidden() {
    return false;
  }

  @Override
  public final boolean isFixed() {
    return false;
  }

  @Override
  public final boolean isVisible() {
    return true;
  }

  @Override
  public final int getTypeCode() {
    return 116;
  }

  @Override
  public final void accumulate(int trackIndex, PlayerView player, Button exec) {

  }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased, so the original throwable escapes unchanged.
        throw (T) thrown;

    }
}
