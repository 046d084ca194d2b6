/*
 * Builds the panel for exporting still frames and turns its widgets back into a queued job.
 * populate lays out radio boxes for the export modes, a divider and a grid page whose rows hold
 * width, height, format and, for jpg, quality; the read helpers find those values again purely by
 * row position, so the row order is a contract between both sides. createExportJob gathers the
 * chosen mode, the size, the marker times and the selected clip's file into an ExportJob, and
 * populateDetails hands it to the job queue. openEncoder and buildOutputName are shared with the
 * job classes that do the actual writing.
 */
package lib;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public final class ExportSupport
  extends PanelBuilder
{
  /**
   * Appends label and field rows to a grid page: width, height, then a format chooser if formats
   * is given, and a quality field when "jpg" is among them.
   */
  public static void addRangeLabels( Container page, StringTable rsb, Dimension2 range, int minWidth, int minHeight, String... formats)
  {
    // A negative width means the source size is unknown, which makes this throw; callers with no
    // clip pass a (-1, -1) size.
    if (range.width < 0) {
      throw new UnsupportedOperationException( Integer.toString( range.width));
    }
    
    // A negative minimum means the value is taken from the range; with both negative the range is
    // used as it is, with only one given the other comes from the adjusted range.
    if (minWidth < 0) {
      if (minHeight < 0) {
        minWidth = range.width;
        minHeight = range.height;
      }
      else {
        // The width is then read from whatever range setHeight returns, so a fixed height of 160
        // yields its paired width.
        range = range.setHeight( minHeight);
        minWidth = range.width;
      }
    } else if (minHeight < 0) {
      range = range.setWidth( minWidth);
      minHeight = range.height;
    }
    

    // The page must already use a GridLayout, or this cast throws.
    GridLayout gl = (GridLayout) page.layout;
    
    String itemText;
    
    byte textFieldType;
    
    BaseWidget itemWidget;
    
    itemText = rsb.getString( 6003, null);
    TextLabel textWidget = 
      new TextLabel().setTextAndRefresh( itemText, true, true);
    gl.addItem( 0, textWidget);
    page.add( textWidget, -1);
    
    textFieldType = 2;
    byte mode = 0;
    itemWidget = new TextField( textFieldType, mode)
      .setTextAndRefresh( Integer.toString( minWidth), true, true);
    // addItem started a new row with the label in column 0, so the field goes into column 1 of
    // that last row.
    itemWidget = gl.setItem( 1, gl.getRowCount() - 1, itemWidget);
    page.add( itemWidget, -1);
    
    itemText = rsb.getString( 6004, null);
    textWidget = 
      new TextLabel().setTextAndRefresh( itemText, true, true);
    gl.addItem( 0, textWidget);
    page.add( textWidget, -1);
    

    textFieldType = 2;
    mode = 0;
    itemWidget = new TextField( textFieldType, mode)
      .setTextAndRefresh( Integer.toString( minHeight), true, true);
    itemWidget = gl.setItem( 1, gl.getRowCount() - 1, itemWidget);
    page.add( itemWidget, -1);
    
    if (formats != null) {
      itemText = rsb.getString( 10912, null);
      textWidget = new TextLabel().setTextAndRefresh( itemText, true, true);
      gl.addItem( 0, textWidget);
      page.add( textWidget, -1);
      
      itemWidget = new ValueAttribute().addAll( formats);
      itemWidget = gl.setItem( 1, gl.getRowCount() - 1, itemWidget);
      page.add( itemWidget, -1);
      
      // The quality row only exists with a jpg choice, so the grid has three rows for png-only and
      // four with jpg; the quality field defaults to 90.
      if (ArrayUtils2.indexOf( formats, "jpg") >= 0) {
        itemText = rsb.getString( 10907, null);
        textWidget = 
          new TextLabel().setTextAndRefresh( itemText, true, true);
        gl.addItem( 0, textWidget);
        page.add( textWidget, -1);
        
        itemWidget = new TextField()
          .setTextAndRefresh( Integer.toString( 90), true, true)
          .setToolTip( rsb.getString( 10908, null));
        itemWidget = gl.setItem( 1, gl.getRowCount() - 1, itemWidget);
        page.add( itemWidget, -1);
      }
    }
  }
  
  
  /**
   * Works out the source size of the selected layer, then builds the range rows from it. A scaled
   * clip gives its own source size, a file layer loads its image into the size, and any other
   * layer is searched for a scaled clip; failing that the size stays (-1, -1).
   */
  static void addFormatLabels( Container page, StringTable rsb, Layer selected, int defLo, int defHi, String... formats)
  {
    Dimension2 dim = new Dimension2( -1, -1);
    if (selected != null) {
      if (selected.getTypeCode() == 118) {
        dim.set( ((ScaledClip) selected).sourceWidth, 
          ((ScaledClip) selected).sourceHeight);
      } else if (selected.getTypeCode() == 105) {
        ((FileLayer) selected).loadImage( dim);
      } else {
        ScaledClip clip = 
          (ScaledClip) TypeEntry.findMatch( selected, 
            118, false);
        if (clip != null) {
          dim.set( clip.sourceWidth, clip.sourceHeight);
        }
      }
    }
    

    addRangeLabels( page, rsb, dim, defLo, defHi, formats);
  }
  
  
  /**
   * Reads width and height from rows i and i + 1, but only if the label in row i is the width
   * label text; otherwise returns null and leaves range untouched.
   */
  static Dimension2 readRange( Container page, StringTable rsb, int i, Dimension2 range)
  {
    GridLayout gl = (GridLayout) page.layout;
    String itemText = 
      ((FontBuilder) gl
      .getItem( 0, i)).describe();
    String expectedText = rsb.getString( 6003, null);
    if (expectedText.equals( itemText)) {
      range.set( (
      
        (Integer) ((TextField) gl.getItem( 1, i)).getValue( 
        Integer.valueOf( 0))).intValue(), (
        
        (Integer) ((TextField) gl.getItem( 1, i + 1))
        .getValue( Integer.valueOf( 0)))
        .intValue());
      return range;
    }
    return null;
  }
  
  
  /**
   * Returns the text of the widget in column 1, two rows below the width row, which addRangeLabels
   * fills with the format chooser.
   */
  static String readFileName( Container page, int i)
  {
    return ((
    

      (FontBuilder) ((GridLayout) page.layout)
      .getItem( 1, i + 2))).describe();
  }
  
  
  /**
   * Parses column 1, three rows below the width row, as a double and truncates it; text that is
   * not a number throws NumberFormatException.
   */
  static int readQuality( Container page, int i)
  {
    return (int) Double.parseDouble( ((
    

      (FontBuilder) ((GridLayout) page.layout)
      .getItem( 1, i + 3))).describe());
  }
  
  
  /**
   * Keeps the ten-thousands group and moves the remainder two places left, plus one: 10001 gives
   * group 1 and remainder 1, so 10000 + 100 + 1 = 10101.
   */
  static int toPageKey( int i)
  {
    int modulus = i % 10000;
    int group = i / 10000;
    return group * 10000 + modulus * 100 + 1;
  }
  
  

  /**
   * Adds one radio box per text key starting at first, all in the same group and each tagged with
   * its key, stopping before last or, with a negative last, at the first empty text.
   */
  static void addRadioItems( Container page, StringTable rsb, ObjectList2 groupMembers, int first, int last, int dividerIndex)
  {
    // without a last key the items run until the first empty text
    for (int i = first; ; i++)
    {
      if (last >= 0) {
        if (i == last) {
          break;
        }
      }
      else if (rsb.getString( i, "")
        .length() == 0)
      {
        break;
      }
      // The divider key still advances the loop but gets no radio box.
      if (i != dividerIndex)
      {


        RadioBox widget = new RadioBox();
        widget.setTextAndRefresh( rsb.getString( i, null), true, true);
        widget.setGroup( groupMembers);
        ((Button) widget).tag = i;
        page.add( widget, -1);
      }
    }
  }
  
  
  /**
   * Opens the frame source on a directory or file path; a prerecordFrames value of -1 or more both
   * turns on the second constructor option and caps the frame count, so -1 is passed straight to
   * setMaxFrames.
   */
  static FramePlayer openEncoder( File dir, Dimension2 range, long seekTime, int prerecordFrames)
  {
    FramePlayer stream = new FramePlayer( dir.getAbsolutePath(), prerecordFrames >= -1, null, false, null, (byte) 0);
    stream.setReadAhead( 512);
    if (prerecordFrames >= -1) {
      stream.setMaxFrames( prerecordFrames);
    }
    if (range != null) {
      stream.setRange( range.width, range.height);
    }
    // prepare runs after all settings and before the seek, and a negative seekTime skips the seek
    // entirely.
    stream.prepare();
    
    if (seekTime >= 0L) {
      stream.seekToMillis( seekTime);
    }
    
    return stream;
  }
  
  
  /**
   * Builds a path in the input's parent directory from the base name of the input, an underscore,
   * the middle part and another underscore when it is not blank, a timestamp of the current time,
   * a dot and the extension; e.g. middle "A-0" and extension "png" give name_A-0_<timestamp>.png.
   */
  public static String buildOutputName( File inputFile, String extension, String middlePart)
  {
    CharBuffer dp = new CharBuffer();
    
    dp.append( FileUtils.getBaseName( inputFile.getName()));
    dp.appendRepeat( '_', 1);
    
    if (!StringUtils.isBlank( middlePart)) {
      dp.append( middlePart);
      dp.appendRepeat( '_', 1);
    }
    
    Bytes.formatTimestamp( System.currentTimeMillis(), 
      "", "_", "", Calendar.getInstance( Locale.ENGLISH), dp);
    
    dp.appendRepeat( '.', 1);
    dp.append( extension);
    
    return FileUtils.join(new String[] { inputFile.getParentFile().getAbsolutePath(), 
      dp.toString() });
  }
  
  
  @Override
  final int getIndex()
  {
    return 10001;
  }
  

  @Override
  final void populate( Container p, ActionDispatcher d, Layer layer)
  {
    // Child order matters to createExportJob: radio boxes first, then the divider, then the grid
    // page as the last child.
    p.layout = new FlexLayout( (byte) 16);
    StringTable rsb = d.resources;
    
    // toPageKey(10001) is 10101, so the radio items run from key 10101 until the first key with
    // empty text.
    int radioStartKey = toPageKey( 10001);
    
    addRadioItems( p, rsb, new ObjectList(), radioStartKey, -1, -1);
    
    p.add( new DividerLine( 1), -1);
    
    Container page = new FocusContainer();
    GridLayout gl = new GridLayout();
    page.layout = gl;
    p.add( page, -1);
    
    addFormatLabels( page, rsb, layer, -1, -1, new String[] { "png", "jpg" });
  }
  
  
  /**
   * Collects the panel's current choices into a job; the layer must be a ScaledClip, or the cast
   * near the end throws.
   */
  static ExportJob createExportJob( Container page, ActionDispatcher d, Layer selected)
  {
    // The grid page is the last child added by populate.
    Container inputPage = (Container) page.getChild( page.childCount() - 1);
    
    Dimension2 range = 
      readRange( inputPage, d.resources, 0, new Dimension2());
    File outputDir = resolveFile( page, 3);
    
    String baseName = readFileName( inputPage, 0);
    
    RadioBox firstRadio = (RadioBox) page.getChild( 0);
    // The checked radio's tag holds its text key, which becomes the export mode.
    int radioIndex = RadioBox.findCheckedIndex( firstRadio);
    
    ObjectList2 group = firstRadio.group;
    int mode = ((Integer) ((Button) (RadioBox) group
      .get( radioIndex)).tag).intValue();
    
    int quality = readQuality( inputPage, 0);
    
    SortedMap store = new FlexMap();
    // Mode 10101 exports one frame at the marker bar's current time, stored under key 0; every
    // other mode copies the marker bar's lists.
    if (10101 == mode) {
      int endKey = 0;
      long millis = d.session.getWorkspace().getPanelOne().getTrackView().getMarkerBar().current;
      store.put( Integer.valueOf( endKey), new ObjectList( 1)
        .append( Long.valueOf( millis)));
    }
    else {
      d.session.getWorkspace().getPanelOne().getTrackView().getMarkerBar().copyTo( 
        store);
      

      // With no markers there is nothing to export, so the user gets the message from key 10909.
      if (store.isEmpty()) {
        throw new UnsupportedOperationException( d.resources
          .getString( 10909, null));
      }
    }
    
    ScaledClip source = (ScaledClip) selected;
    // The parsed quality is stored as the job's index, and the clip's file and index2 fill the
    // last two fields.
    ExportJob result = 
      new ExportJob( store, range, baseName, mode, quality, outputDir, source
      .getFile(), source.index2);
    return result;
  }
  
  
  @Override
  final void populateDetails( Container p, ActionDispatcher d, Layer layer, BaseWidget trigger)
  {
    StringTable rsb = d.resources;
    String label = rsb.getString( 10001, null) + " " + layer.getFile().getName();
    
    JobQueue jq = d.session.getWorkspace().getStatusPanel().controller;
    
    ExportJob ihArgs = createExportJob( p, d, layer);
    Object[] args = { ihArgs };
    
    // The queue gets the job class rather than an instance; the job sits at args[0], where
    // FileExporter.writeArgs expects it.
    jq.enqueue( FileExporter.class, label, args);
  }
}
