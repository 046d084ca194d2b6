package lib;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * This is a FilenameFilter that determines which Files the caller is interested
 * in.
 * <p>The mode selects the test against the patterns: 0 rejects names containing
 * any pattern, 1 accepts names containing one, 2 accepts names starting with one,
 * 3 accepts names ending with one, 4 rejects names ending with any, 6 rejects
 * names equal to any, and every other mode (such as 5) accepts names equal to one.
 * Directories always pass {@link #accept(File)}.</p>
 **/
public final class FileSelector implements FileFilter, FilenameFilter, PairComparer {
  
  
  /**
   * Regular files are copied through FileChannel.transferTo; anything else, such as a device or
   * pipe, is copied through the stream loop. The destination is truncated first because of the
   * false append flag.
   */
  public final static void copyFile (final File src, final File dst) throws IOException {
    final FileInputStream   fis     = new FileInputStream(src);  
    final FileOutputStream  fos     = new FileOutputStream(dst, false);
    try {
      // Only the stream branch uses this 4096-byte buffer.
      final byte[]            bytes   = new byte[4096];            
      if (src.isFile()){
        // * bit-for-bit duplication
        final FileChannel       sc      = fis.getChannel();   
        final FileChannel       dc      = fos.getChannel();
        long                    len     = src.length();
        // written (or skipped) per iteration
        long                    w;           
        // transferTo may move fewer bytes than asked, so pos advances and len shrinks until len
        // reaches 0 or a call moves nothing. The length is read once, so bytes appended to src
        // during the copy are not copied.
        for (long pos = 0; len > 0 && (w = sc.transferTo(pos, len, dc)) > 0; pos += w, len -= w); 
      }
      else {
        StreamCopier.copy(fis, fos, bytes, false);
      }
    } finally {
      // The output is closed before the input.
      fos.close();
      fis.close();
    }
  }
  
  
  /**
   * Reads the contents of the given file and outputs its content as a string,
   * using the specified Charset
   * @param f The file we are reading.
   * @param chars The Charset of bytes that define its String contents; when
   * empty, it is detected from the Byte Order Mark, defaulting to UTF-8.
   * @return The file's contents as a string.
   **/
  public static String readTextWithCharset (final File f, String chars){
    if (!f.canRead()){
      // * make sure we return null if f is not readable
      return null;
    }
    try (final InputStream is = new FileInputStream(f)){
      final BufferedInput bi = new BufferedInput(new InputStreamSource(is, true));
      // A null or empty charset makes the BOM decide, and detection also skips the BOM bytes so
      // they never reach the returned string.
      if (StringUtils.isEmpty(chars)){ 
        chars = FileUtils.detectEncoding(bi, "UTF-8");
      }
      final GrowableByteBuffer gbb = new GrowableByteBuffer(); 
      StreamCopier.pump(bi, gbb, new byte[1024], false);
      // trim drops leading and trailing characters up to U+0020. An unknown charset name throws
      // UnsupportedEncodingException, which ends up in the catch below.
      return new String(gbb.data, 0, gbb.count, chars).trim();
    } catch (final IOException ioe){
      // sneakyThrow rethrows the checked IOException unchanged. The throw keyword only tells the
      // compiler that this path ends.
      throw sneakyThrow(ioe);
    }
  }
  
  
  /**
   * Walks the directory tree and adds every accepted file that is not a
   * directory to the list.
   * @param directory The directory to walk.
   * @param fileFilter The filter for the listed entries.
   * @param dest The list receiving the files.
   */
  public final static void forEachFile (
    final File directory, 
    final FileFilter fileFilter, 
    final ObjectList2 dest
  ){
    // When the filter is a FileSelector, directories always pass, so every subdirectory is walked
    // whatever the patterns are.
    final File[] files = directory.listFiles(fileFilter);
    // listFiles gives null when the path is not a directory or cannot be read.
    if (files == null){
      // * this directory cannot be listed, so skip it
      return;
    }
    for (final File f : files){
      // * recurse into each directory in this directory
      if (f.isDirectory()){
        forEachFile(f, fileFilter, dest);
      }
      else {
        // Files are added in listFiles order, which the platform does not fix.
        dest.add(f);
      }
    }
  }
  
  private final String[] patterns;
  private final int mode;
  private final boolean ignoreCase;
  
  
  
  public FileSelector (
    final int selectionMethod, 
    final boolean ignoreCaseFlag, 
    final String... selectionPatterns
  ){
    this.mode = selectionMethod;
    this.ignoreCase = ignoreCaseFlag;
    // The array is stored as passed, so a caller-held array that changes later changes the filter.
    // A null array fails on the first accept.
    this.patterns = selectionPatterns;
  }
  
  /**
   * Convenience constructor for mode 5 without patterns: no name matches,
   * so only directories are accepted.
   **/
  public FileSelector (){
    this(5, false);
  }
  
  
  @Override public final boolean accept (final File f){
    // Directories are accepted before any name test, and the directory argument is not used by the
    // name test.
    return f.isDirectory() || accept(null, f.getName());
  }
  
  
  @Override public final boolean accept (final File directory, String name){
    if (ignoreCase){
      // Only the name goes through toLowerCaseOrNull. Patterns are compared as given, so with
      // ignoreCase they must already be in that form.
      name = StringUtils.toLowerCaseOrNull(name);
    }
    // With no patterns, the rejecting modes 0, 4 and 6 accept every name, and all other modes
    // accept none.
    switch (mode){
      case 0:{
        for (final String pattern : patterns){
          if (name.contains(pattern)){
            return false;
          }
        }
        return true;
      }
      case 1: {
        for (final String pattern : patterns){
          if (name.contains(pattern)){
            return true;
          }
        }
        return false;
      }
      case 2: {
        for (final String pattern : patterns){
          if (name.startsWith(pattern)){
            return true;
          }
        }
        return false;
      }
      case 3: {
        for (final String pattern : patterns){
          if (name.endsWith(pattern)){
            return true;
          }
        }
        return false;
      }
      case 4: {
        for (final String pattern : patterns){
          if (name.endsWith(pattern)){
            return false;
          }
        }
        return true;
      }
      case 6: {
        for (final String pattern : patterns){
          if (name.equals(pattern)){
            return false;
          }
        }
        return true;
      }
      case 5:
      default: {
        for (final String pattern : patterns){
          if (name.equals(pattern)){
            return true;
          }
        }
        return false;
      }
    }
  }
  
  
  @Override public final int compare (final Object a, final Object b){
    final File left = (File)a, right = (File)b;
    // Only the bare names are compared, case-sensitively. Two files with the same name in
    // different directories compare as equal, and non-File arguments throw ClassCastException.
    return left.getName().compareTo(right.getName());
  }
  
  
  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (final Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
