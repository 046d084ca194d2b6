package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * Path, encoding and file helpers.
 **/
public class FileUtils {
  
  
  /**
   * Resolves a child path against a base path, handling '.', '..' and a
   * leading separator in the child.
   * @param base The base path.
   * @param child The child path.
   * @param sep the file separator.
   * @return The resolved path, or null if the base is empty.
   */
  private static String resolve (
    String base, 
    String child,
    char sep
  ){
    // The unmodified inputs are kept for the assertion at the end.
    final String originalBase = base, originalChild = child;
    final String out;
    for(;;){
      if (StringUtils.isEmpty(base)){
        out = null; break;
      }
      // A base without a trailing separator is cut back to its directory, for example "a/b"
      // becomes "a/".
      if (!StringUtils.endsWithChar(base, sep)){
        base = parentDir(base, sep, 1);
        continue;
      }
      // For a base of "." plus separator the result stays relative, for example "./" and "/x" give
      // "x".
      if (base.length() == 2 && base.charAt(0) == '.'){
        out = child.charAt(0) == sep ? child.substring(1) : child; break;
      }
      // A leading separator in the child does not make it absolute: "a/" and "/b" give "a/b". The
      // child must be non-empty, since charAt(0) is read.
      if (child.charAt(0) == sep){
        out = new StringBuilder(base)
          .append(child.substring(1))
          .toString(); 
        break;
      }
      // "." gives the base itself, and "./x" gives the base plus "x".
      if (child.charAt(0) == '.'){
        if (child.length() == 1){
          out = base; break;
        }
        if (child.charAt(1) == sep){
          out = base + child.substring(2); break;
        }
        if (child.charAt(1) == '.'){
          if (child.length() == 2){
            // ".." alone gives the parent: offset 2 skips the base's trailing separator, so "a/b/"
            // becomes "a/".
            out = parentDir(base, sep, 2); break;
          }
          if (child.charAt(2) == sep){
            child = child.substring(3);
            if (child.length() > 0){
              // The loop runs again with the rest of the child, so "../../x" climbs one level per
              // pass.
              base = parentDir(base, sep, 2); 
              continue;
            }
            else {
              out = parentDir(base, sep, 2) + child; break;
            }
          }
        }
      }
      // Otherwise the child is appended to the base as it is
      out = base + child;
      break;
    }
    // This only runs with assertions enabled. It checks the text result against java.io.File
    // resolution by comparing canonical paths.
    try {
      assert isSameFile(new File(out), new File(originalBase, originalChild));
    } catch (final IOException ioe){
      throw new AssertionError();
    }
    return out;
  }
  
  
  /**
   * Joins path parts with the given separator, resolving '.', '..' and
   * leading separators of the later parts.
   * @param fileSep The File Separator.
   * @param parts The individual path parts to be conjoined.
   * @return The full path.
   **/
  public static String join (final char fileSep, final String... parts){
    switch (parts.length){
      // No parts gives null. A single part is returned unresolved.
      case 0: return null;
      case 1: return parts[0];
      default: {
        // The first item always begins the folder hierarchy
        String base = parts[0];
        for (int i = 1; i < parts.length; ++i){
          // Empty parts are skipped.
          if (!StringUtils.isEmpty(parts[i])){
            if (StringUtils.endsWithChar(base, fileSep)){
              base = resolve(base, parts[i], fileSep);
            }
            else {
              // The base is missing the final separator
              base = resolve(
                new StringBuilder(String.valueOf(base)).append(fileSep).toString(), 
                parts[i], 
                fileSep
              );
            }
          }
        }
        return base;
      }
    }
  }
  
  
  /**
   * A convenience method for joining the parts of a file path by the platform's configured 
   * separator.
   * @param parts The individual path parts.
   * @return The full path.
   */
  public static String join (final String... parts){
    return join(File.separatorChar, parts);
  }
  
  
  /**
   * Normalizes the path string by setting all separators to the O.S.'s.
   * @param in The input path whose separators are unknown.
   * @return The output path.
   **/
  public static String normalizeSeparators (final String in){
    // On '/' platforms backslashes become '/'; elsewhere '/' becomes the platform separator. For
    // example "a\b" becomes "a/b" on a '/' platform.
    return in == null 
      ? null 
      : '/' == File.separatorChar 
        ? in.replace('\\', File.separatorChar) 
        : in.replace('/', File.separatorChar)
    ;
  }
  
  
  /**
   * Replaces '/' by the platform's separator where that is not '/'.
   * @param in The input string
   * @return The input string, with the platform's separators.
   **/
  public static String toPlatformSeparators (final String in){
    // Unlike normalizeSeparators, this never touches backslashes on '/' platforms.
    return in != null && '/' != File.separatorChar
      ? in.replace('/', File.separatorChar)
      : in
    ;
  }
  
  
  /**
   * Given a path and a File.separator char, disclose the parent
   * @param path The path from which the parent is discoverable.
   * @param fileSep The platform-specific file separator character.
   * @param offset How far before the end the search for the separator starts.
   * @return The portion of the path leading up to and inclusive of the given fileSep char.
   **/
  private static String parentDir(final String path, final char fileSep, final int offset){
    if (StringUtils.isEmpty(path)){
      return null;
    }
    // lastIndexOf searches backward from length minus offset, inclusive. For "a/b/", offset 1
    // finds index 3 and keeps "a/b/", while offset 2 finds index 1 and gives "a/". No separator
    // gives null.
    final int i =  path.lastIndexOf(fileSep, path.length() - offset);
    return i < 0 ? null : path.substring(0, i + 1);
  }
  
  
  
  /**
   * Gets the extension.
   * @param filename The filename whose extension is unknown.
   * @return The extension part of the file path.
   **/
  public static String getExtension (final String filename){
    if (filename == null){
      return null;
    }
    final int extensionPos = filename.lastIndexOf('.');
    // No dot, or a final dot as in "name.", gives null. ".bashrc" gives "bashrc".
    if (extensionPos < 0 || extensionPos == filename.length() - 1){
      return null;
    }
    // A separator after the dot means the dot is in a directory name, so "a.d/file" gives null.
    // Only the platform separator is checked.
    if (filename.indexOf(File.separatorChar, extensionPos) >= 0){
      return null;
    }
    else {
      return filename.substring(extensionPos + 1);
    }
  }
  
  
  /**
   * Obtain the base name.
   * @param filename The full path.
   * @return The base name (the filename, minus it's extension.).
   **/
  public static String getBaseName (final String filename){
    if (filename == null){
      return null;
    }
    final char sep = File.separatorChar;
    String path = filename;
    // A query part is cut only when '?' is not the first character.
    if (path.indexOf('?') > 0){
      path = path.substring(0, path.indexOf('?'));
    }
    // A trailing separator gives null. Only the last dot ends the base name, so "dir/x.tar.gz"
    // gives "x.tar".
    final String filename0 = StringUtils.endsWithChar(path, sep)
      ? null
      : path.lastIndexOf(sep) < 0
        ? path
        : path.substring(path.lastIndexOf(sep) + 1)
    ;
    if (filename0 == null){
      return null;
    }
    if (filename0.lastIndexOf('.') == -1){
      return filename0;
    }
    else {
      return filename0.substring(0, filename0.lastIndexOf('.'));
    }
  }
  
  
  /**
   * The BOM or Byte Order Mark is a sequence (one per encoding type) of 2 to 4
   * bytes that can be injected at the head of the stream to indicate the
   * encoding and other metadata about the files that are streamed.
   * <p>Right now, this function only supports the insertion of the Byte Order Mark
   * into UTF-8, UTF-16BE, UTF-16LE, UTF-32LE, UTF-32BE, and GB18030 encoded text.</p>
   * @param encoding The name of the desired encoding to use.
   * @param out The output stream.
   **/
  public static void writeBom(final String encoding, final OutputStream out){
    // Each branch writes the same bytes that detectEncoding tests for. Encodings not listed write
    // nothing. An IOException is rethrown unchecked.
    try {
      if (StringUtils.equalsIgnoreCaseReverse("UTF-8", encoding)){
        out.write(0xEF);
        out.write(0xBB);
        out.write(0xBF);
      } else if (StringUtils.equalsIgnoreCaseReverse("UTF-16BE", encoding)){
        out.write(0xFE);
        out.write(0xFF);
      } else if (StringUtils.equalsIgnoreCaseReverse("UTF-16LE", encoding)){
        out.write(0xFF);
        out.write(0xFE);
      } else if (StringUtils.equalsIgnoreCaseReverse("UTF-32BE", encoding)){
        out.write(0x00);
        out.write(0x00);
        out.write(0xFE);
        out.write(0xFF);
      } else if (StringUtils.equalsIgnoreCaseReverse("UTF-32LE", encoding)){
        out.write(0xFF);
        out.write(0xFE);
        out.write(0x00);
        out.write(0x00);
      } else if (StringUtils.equalsIgnoreCaseReverse("GB18030", encoding)){
        out.write(0x84);
        out.write(0x31);
        out.write(0x95);
        out.write(0x33);
      }
    } catch (final IOException ioe){
      throw sneakyThrow(ioe);
    }
  }
  
  
  /**
   * Detect the encoding of the file beneath an input stream by its Byte Order Mark.
   * Supported encodings ( for detection ) include UTF-8 { @ 3 }, UTF-16BE { @ 2 },
   * UTF-16LE { @ 2 }, UTF-32LE { @ 4 }, UTF-32BE { @ 4 }, and GB18030 { @ 4 }.
   * @param in The stream reading the bytes which we analyze for checking for and
   * detecting the UTF sequences.
   * @param detectionFailed The value returned when no Byte Order Mark is found.
   * @return The name of the target encoding. If the BOM is recognizable, an encoding like
   * UTF-8 is chosen, or a user-set default, if no BOM is detected by the detection algorithm.
   **/
  public static String detectEncoding (
    final InputStream in,
    final String detectionFailed
  ) throws IOException {
    // mark this stream to return later
    final byte[] bytes = new byte[4];
    // The stream must support mark. Resetting to the start means only the matched BOM is skipped
    // afterwards, and with no BOM the stream is left untouched.
    in.mark(4);
    final int count = StreamCopier.readBlock(in, bytes, 4, false);
    in.reset();
    // Fewer than 4 bytes always gives the fallback, so a file holding only a 3-byte UTF-8 BOM is
    // not detected.
    if (count < 4){
      return detectionFailed;
    }
    final int[] ints = new int[4];
    // The comparisons below expect byte values from 0 to 255.
    Bytes.toInts(bytes, ints);
    // check the four-byte marks first
    if (ints[0] == 0x00 && ints[1] == 0x00 && ints[2] == 0xFE && ints[3] == 0xFF){
      // skipFully refuses socket streams and may skip fewer bytes, and its result is ignored here.
      StreamCopier.skipFully(in, 4);
      return "UTF-32BE";
    }
    else if (ints[0] == 0xFF && ints[1] == 0xFE && ints[2] == 0x00 && ints[3] == 0x00){
      StreamCopier.skipFully(in, 4);
      return "UTF-32LE";
    }
    else if (ints[0] == 0x84 && ints[1] == 0x31 && ints[2] == 0x95 && ints[3] == 0x33){
      StreamCopier.skipFully(in, 4);
      return "GB18030";
    }
    else if (ints[0] == 0xEF && ints[1] == 0xBB && ints[2] == 0xBF){
      StreamCopier.skipFully(in, 3);
      return "UTF-8";
    }
    else if (ints[0] == 0xFE && ints[1] == 0xFF){
      StreamCopier.skipFully(in, 2);
      return "UTF-16BE";
    }
    else if (ints[0] == 0xFF && ints[1] == 0xFE){
      StreamCopier.skipFully(in, 2);
      return "UTF-16LE";
    }
    return detectionFailed;
  }
  
  
  /**
   * Detect the encoding of the file beneath an input stream by its UTF Byte Order Mark.
   * Supported encodings ( for detection ) include UTF-8, UTF-16BE, UTF-16LE,
   * UTF-32LE, UTF-32BE, and GB18030.
   * @param in The stream reading the bytes which we analyze for checking for and
   * detecting the UTF sequences.
   * @param defaultDetectionValue The value set as the encoding to interpret the UTF
   * stream in when no UTF Byte Order Mark is detected on the file's stream.
   * @return The name of the target encoding.
   **/
  public static String detectEncoding (final BufferedInput in, final String defaultDetectionValue){
    // This mirrors the InputStream overload: it uses the same order of tests and the same 4-byte
    // minimum.
    final byte[] bytes = new byte[4];
    // mark this stream to return later
    in.mark(4);
    final int count = StreamCopier.readBlockFrom(in, bytes, 0, 4, false);
    in.reset2();
    if (count < 4){
      return defaultDetectionValue;
    }
    final int[] ints = new int[4];
    Bytes.toInts(bytes, ints);
    // check the four-byte marks first
    if (ints[0] == 0x00 && ints[1] == 0x00 && ints[2] == 0xFE && ints[3] == 0xFF){
      StreamCopier.skipBuffered(in, 4);
      return "UTF-32BE";
    }
    else if (ints[0] == 0xFF && ints[1] == 0xFE && ints[2] == 0x00 && ints[3] == 0x00){
      StreamCopier.skipBuffered(in, 4);
      return "UTF-32LE";
    }
    else if (ints[0] == 0x84 && ints[1] == 0x31 && ints[2] == 0x95 && ints[3] == 0x33){
      StreamCopier.skipBuffered(in, 4);
      return "GB18030";
    }
    else if (ints[0] == 0xEF && ints[1] == 0xBB && ints[2] == 0xBF){
      StreamCopier.skipBuffered(in, 3);
      return "UTF-8";
    }
    else if (ints[0] == 0xFE && ints[1] == 0xFF){
      StreamCopier.skipBuffered(in, 2);
      return "UTF-16BE";
    }
    else if (ints[0] == 0xFF && ints[1] == 0xFE){
      StreamCopier.skipBuffered(in, 2);
      return "UTF-16LE";
    }
    return defaultDetectionValue;
  }
  
  
  /**
   * Detects the encoding of the file from its Byte Order Mark.
   * @param f The file whose bytes are read.
   * @return The name of the encoding, or null if there is no Byte Order Mark.
   **/
  public static String readText (final File f){
    // Only the encoding name is returned, or null when there is no BOM. The stream is closed
    // before returning.
    try (final InputStream in = new FileInputStream(f)){
      return detectEncoding(
        new BufferedInput(new InputStreamSource(in, true)),
        null
      );
    } catch (IOException ioe){
      throw sneakyThrow(ioe);
    }
  }
  
  
  /**
   * Checks to see whether the parent File contains the given file.
   * 
   * @param parent The possible ancestor directory.
   * @param file The file to look for.
   * @return Whether one of the file's canonical parents is the parent.
   */
  public static boolean isInside (final File parent, final File file){
    try {
      final File parentCanonicalFile = parent.getCanonicalFile();
      File file0 = file.getCanonicalFile();
      // The search starts at the file's parent, so a file is never inside itself. Canonical forms
      // make ".." and links compare by their targets. Reaching the root gives false.
      do {
        file0 = file0.getParentFile();
        if (file0 == null){
          return false;
        }
      } while (!file0.equals(parentCanonicalFile));
      return true;
    } catch (IOException ioEx){
      throw sneakyThrow(ioEx);
    }
  }
  
  
  /**
   * Obtain the usable space on a disk.
   * <p>If the file does not exist, it is created for the query and deleted
   * afterwards.</p>
   * @param directory The directory where it is asserted that files can be created.
   * @return The disk's usable space.
   */
  public static long getUsableSpace (final File directory) {
    try {
      if (directory.exists()){
        return directory.getUsableSpace();
      }
      else if (directory.createNewFile()) {
        final long u_space = directory.getUsableSpace();
        directory.delete();
        return u_space;
      }
      else {
        throw new IOException(Integer.toString(-1213));
      }
    } catch (IOException ioEx){
      throw sneakyThrow(ioEx);
    }
  }
  
  
  /**
   * A comparison of two files' canonical paths
   * @param x The first file.
   * @param y The second file.
   * @return Whether both canonical files are equal.
   * @throws IOException if a canonical path cannot be obtained.
   */
  public static boolean isSameFile (final File x, final File y) throws IOException {
    // Paths that do not exist are still compared by their canonical form.
    return x.getCanonicalFile().equals(y.getCanonicalFile());
  }
  
  
  /**
   * Obtains the path of the code source (folder or Java Archive file) of the
   * given class.
   * @param clazz The class being inspected.
   * @return The path to the class' code source.
   **/
  public static String getClassLocation (final Class clazz){
    URL loc = clazz.getProtectionDomain().getCodeSource().getLocation();
    try {
      // toURI decodes percent escapes, so "%20" becomes a space. When the URL is not a valid URI,
      // the path is decoded with the default charset instead.
      return loc.toURI().getPath();
    } catch (final URISyntaxException ex){
      try {
        return URLDecoder.decode(
          loc.getPath(),
          Charset.defaultCharset().name()
        );
      } catch (final UnsupportedEncodingException ex1){
        throw new IllegalArgumentException(loc.toString());
      }
    }
  }
  
  
  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (final Throwable thrown) throws T {
    throw (T) thrown;
  }
  
}
