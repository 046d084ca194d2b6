/*
 * Combines static helpers for the user interface with a holder for a java.awt.Font. The button
 * helpers set an icon from the style folder, size it to the font's line height and build a tool
 * tip from text keys, then register the listener and add the button to its parent. Other helpers
 * map exceptions to text, choose a locale string, find files under the configuration directory and
 * find buttons or captions. Fonts come from registered providers, tried from last to first, or
 * from the constructor, which picks a family name, a TrueType file or a fallback family.
 */
package lib;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public final class FontLoader
{
  public Font font;

  
  public static void startBlinkThread( Button b)
  {
    // A daemon thread does not keep the JVM alive if the blink is still running at exit.
    Thread d = new BlinkThread( b);
    d.setDaemon( true);
    d.start();
  }
  
  
  public static String describeError( Throwable t)
  {
    String s;
    
    // These three media exception types are handed to Bytes.describe as IOException; anything else
    // uses its own toString.
    if ((t instanceof DecoderException) || (t instanceof FrameGrabberException) || 
      (t instanceof MediaException))
    {
      s = Bytes.describe( (IOException) t);
    } else {
      s = t.toString();
    }
    
    return s;
  }
  
  
  public static String localeOrDefault( String s)
  {
    // A null input gives the default locale as language_country, e.g. "en_US".
    if (s == null) {
      s = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }
    return s;
  }
  
  
  public static File getTextFile( String name)
  {
    // Resolves to <config dir>/text/<name>.txt.
    return new File( ConfigStore.getDirectory(), 
      FileUtils.join( new String[] { "text", name + ".txt" }));
  }
  
  
  public static File getStyleFile( String name)
  {
    // A name holding the platform separator is used as a path as it is; otherwise it is looked up
    // under <config dir>/style/<icon set>, with the icon set read from configuration and
    // defaulting to "default".
    if (name.contains( File.separator)) {
      return new File( name);
    }
    String iconSet = (String) ConfigStore.getOrDefault( "melib", "icon_name", "default");
    return new File( ConfigStore.getDirectory(), 
      FileUtils.join( new String[] { "style", iconSet, FileUtils.toPlatformSeparators( name) }));
  }
  
  
  public static void configureButton( ImageButton button, int slot, String iconName, StringTable rsb, char separator, int... tipKeys)
  {
    button.setImageFile( getStyleFile( iconName));
    // The icon is a square whose side is the line height of the button's font.
    int iconSize = TextMetrics.lineHeight( button.style.getFont());
    button.iconWidth = iconSize;
    button.iconHeight = iconSize;
    button.style.setBorderAndColor( slot, 1193046);
    button.setRatio( 1.0F, 1.0F);
    button.alignment = 35;
    button.scaleType = 4;
    
    // the tool tip joins the texts of all keys, each followed by the separator
    if (tipKeys.length > 0 && tipKeys[ 0] > 0) {
      CharBuffer tip = new CharBuffer();
      for (int key : tipKeys) {
        tip.append( rsb.getString( key, null));
        tip.appendRepeat( separator, 1);
      }
      // Cuts off the trailing separator; keys 5 and 6 with '\n' give "text5\ntext6".
      button.setToolTip( tip.toStringUpTo( tip.length - 1));
    }
  }
  
  
  public static ImageButton addButton( EventListener listener, StringTable rsb, String iconName, Container parent, int textKey, int tipKey)
  {
    ImageButton button = new ImageButton();
    // This variant uses style slot 1, shows text, and uses textKey as the listener's command.
    configureButton( button, 1, iconName, rsb, '\n', tipKey);
    button.setTextAndRefresh( rsb.getString( textKey, null), true, true);
    button.setListener( listener, Integer.valueOf( textKey));
    parent.add( button, -1);
    return button;
  }
  
  
  public static ImageButton addButton( EventListener listener, StringTable rsb, String iconName, Container parent, char separator, int... tipKeys)
  {
    ImageButton button = new ImageButton();
    configureButton( button, 0, iconName, rsb, separator, tipKeys);
    // The first tip key doubles as the command, so an empty key array throws here after
    // configuration.
    button.setListener( listener, Integer.valueOf( tipKeys[ 0]));
    parent.add( button, -1);
    return button;
  }
  
  
  public static ImageButton addButton( EventListener listener, StringTable rsb, String iconName, Container parent, int... tipKeys)
  {
    return addButton( listener, rsb, iconName, parent, '\n', tipKeys);
  }
  
  
  public static FileToggleWidget addToggleButton( EventListener listener, StringTable rsb, String iconName, Container parent, String selectedIconName, boolean selected, int... tipKeys)
  {
    FileToggleWidget button = new FileToggleWidget();
    configureButton( button, 0, iconName, rsb, '\n', tipKeys);
    // The selected-state icon is resolved the same way as the normal icon.
    button.file = getStyleFile( selectedIconName);
    button.setSecondary( selected, false);
    button.setListener( listener, Integer.valueOf( tipKeys[ 0]));
    parent.add( button, -1);
    return button;
  }
  
  
  public static String getCaption( Button b)
  {
    String s = null;
    // A TextLabel's own text wins; with no text the first line of the title is used, and with no
    // title the result is null.
    if (b instanceof TextLabel) {
      s = ((TextLabel) b).describe();
    }
    if (s == null) {
      String caption = b.getTitle();
      if (caption == null) {
        return null;
      }
      return StringUtils.firstLine( caption);
    }
    return s;
  }
  
  
  public static int indexOfChild( Container c, Object key)
  {
    // Scans from the end, so with duplicate commands the highest index is returned; -1 when none
    // match.
    for (int i = c.childCount() - 1; i >= 0; i--) {
      BaseWidget w = c.getChild( i);
      if ((w instanceof Button) && key.equals( ((Button) w).command)) {
        return i;
      }
    }
    return -1;
  }
  

  public FontLoader()
  {}
  
  
  public static FontLoader createFont( String name, boolean preferFile, String fallbackName, int type, int size)
  {
    // asks the registered providers from the last to the first
    int i = PictureLoader.getProviders().size;
    FontLoader result;
    
    do {
      // The index is decremented before use, so three providers are tried at 2, 1, then 0, and
      // running out throws.
      if (--i < 0) {
        throw new UnsupportedOperationException();
      }
    } while ((result = ((Canvas2) PictureLoader.getProviders().get( i))
      .openStream( name, preferFile, fallbackName, type, size)) == null);
    
    return result;
  }
  
  
  public static FontLoader createFont()
  {
    // With no name and no fallback the java.awt.Font constructor receives a null family, which it
    // treats as "Default".
    return createFont( null, false, null, 0, 1);
  }
  
  
  public static String[] listFontFamilies()
  {
    GraphicsEnvironment localGraphicsEnvironment = 
      GraphicsEnvironment.getLocalGraphicsEnvironment();
    
    return localGraphicsEnvironment.getAvailableFontFamilyNames( 
        Locale.US);
  }
  

  public FontLoader( String fileName, boolean preferFile, String fallbackName, int type, int size)
  {
    this();
    
    if (fileName == null) {
      this.font = new Font( fallbackName, type, size);
      return;
    }
    
    // a name without any path separator is a font family name
    if (!fileName.contains( "/") && !fileName.contains( "\\")) {
      this.font = new Font( fileName, type, size);
      return;
    }
    
    if (preferFile) {
      // Without the platform separator the path's separators are converted so the file can be
      // opened.
      if (!fileName.contains( File.separator))
        fileName = 
          FileUtils.toPlatformSeparators( fileName);
      try {
        FileInputStream inputStream = new FileInputStream( fileName);
        try {
          // The file is loaded as TrueType and then resized to the requested style and size.
          this.font = Font.createFont(Font.TRUETYPE_FONT, inputStream).deriveFont(type, size);
        }
        finally
        {
          try
          {
            inputStream.close();
          } catch (IOException closeError) {} }
      } catch (Exception e) { if (fallbackName == null) {
          // A file that cannot be loaded falls back to the named family, or throws when no
          // fallback was given.
          throw new IllegalArgumentException( fileName);
        }
        this.font = new Font( fallbackName, type, size);
      }
      return;
    }
    this.font = new Font( fallbackName, type, size);
  }
}
