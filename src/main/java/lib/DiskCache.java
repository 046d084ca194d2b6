/*
 * Caches computed waveform data (a peak array and a two-level table of short arrays) in gzip files
 * under the temp "awf" directory, so a later run can reuse them instead of recomputing. The file
 * is keyed by the source path and the step, threshold and channel numbers. loadCache must run
 * before getFrames and getPeaks can return disk data; if the data loads, both getters return it
 * instead of the superclass values. saveCache writes the superclass results only when nothing came
 * from disk. cleanCache prunes stale files and empty directories in the same tree.
 */
package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

public final class DiskCache extends WaveformAnalyzer {
  private final String path;
  private final File sourceFile;
  private final StringTable context;
  /**
   * Null means nothing usable was read from disk; getFrames then delegates to the superclass.
   */
  private short[][][] cachedHeights;
  private short[] cachedFlags;

  /**
   * Walks the three-level tree that cacheFile builds (checksum directory, encoded-path directory,
   * .awf files) and prunes it, removing directories left empty.
   */
  public static void cleanCache(StringTable context) throws IOException {
    File cacheDir = new File(JobQueue.getTempDir(context), "awf");
    if(!cacheDir.exists()) return;

    SortedMap index = new FlexMap();
    File[] groups = cacheDir.listFiles();
    if(groups == null) return;
    int groupCount = groups.length;
    for(int i = 0; i < groupCount; i++){
      File dir = groups[i];
      File[] subDirs = dir.listFiles();
      if(subDirs == null) continue;
      int subCount = subDirs.length;
      for(int j = 0; j < subCount; j++){
        File sub = subDirs[j];

        File[] items = sub.listFiles();
        if(items == null) continue;
        int itemCount = items.length;
        for(int k = 0; k < itemCount; k++){
          File entry = items[k];
          // Files without the .awf extension are left untouched.
          if (!"awf".equals(FileUtils.getExtension(entry.getName()))) continue;

          File source = null;
          FileInputStream input = new FileInputStream(entry);
          GZIPInputStream z;
          try {
            // A file that is not valid gzip cannot be a cache entry, so it is deleted.
            z = new GZIPInputStream(input);
          } catch (IOException ex) {
            input.close();
            entry.delete();
            continue;
          }
          ValueReader va = new ValueReader(z);

          try {
            // saveCache writes an int and a long ahead of the path; any failure while reading this
            // header deletes the entry.
            va.fillIntBuffer();
            va.fillLongBuffer();
            source = new File(va.readString(0));
          } catch (Exception ex) {
            va.close();
            entry.delete();
            continue;
          }

          va.close();
          // Entries whose source file no longer exists are useless and removed.
          if (!source.exists()) {
            entry.delete();
            continue;
          }

          // The name is reduced twice by getBaseName to form the grouping key used in the index.
          String hash = FileUtils.getBaseName(entry.getName());
          hash = FileUtils.getBaseName(hash);
          ProgressTracker.putIntoMap(index, hash, 8, Long.valueOf(entry.lastModified()), entry);
        }

        // keep only the two newest cache files of each source
        for(ParallelArrayMap entry : (Iterable<ParallelArrayMap>) index.values()){
          // With five files in a group, index2 starts at 3 and pre-decrements, deleting positions
          // 2, 1 and 0 and keeping 3 and 4; with two or fewer files nothing is deleted.
          int index2 = entry.size() - 2;
          while(--index2 >= 0) ((File)entry.valueAt(index2)).delete();
        }

        index.copy2();

        if(sub.list().length == 0){
          sub.delete();
        }
      }

      if(dir.list().length == 0){
        dir.delete();
      }

    }
  }

  /**
   * For stepSize 512, threshold 3 and channels 2, the name is "512.3.2.awf", placed under the
   * CRC32 hex directory and then the encoded-path directory.
   */
  private static File cacheFile(
    StringTable context, File sourceFile, int stepSize, int threshold, int channels
  ) throws UnsupportedEncodingException, NoSuchAlgorithmException {
    byte[] bytes = sourceFile.getAbsolutePath().getBytes("UTF-8");

    Checksum checksum = new Crc32Checksum();
    checksum.update(bytes);

    String crc = Integer.toHexString(checksum.getValue());
    String hash = new String(Bytes.encode(bytes));

    String fileName = stepSize + "." + threshold + "." + channels + ".awf";
    return new File(
      JobQueue.getTempPath(context, "awf"),
      FileUtils.join(new String[] { crc, hash, fileName })
    );
  }

  public DiskCache(
    StringTable context, File sourceFile, String path, int stepSize, EventHandler listener, int threshold, Object lock
  ) {
    super(path, stepSize, listener, threshold, lock);

    this.context = context;
    this.sourceFile = sourceFile;
    this.path = path;
  }

  public final short[][][] getFrames(){
    if (cachedHeights == null) return super.getFrames();
    return cachedHeights;
  }

  public final short[] getPeaks(){
    if (cachedFlags == null) return super.getPeaks();
    return cachedFlags;
  }

  public final void loadCache(){
    try{
      File sourceFile = new File(this.path);
      File targetFile = cacheFile(context, sourceFile, getStepSize(), getFrameCount(), getChannelCount2());

      if(targetFile.canRead()){
        FileInputStream input = new FileInputStream(targetFile);
        GZIPInputStream gzip = new GZIPInputStream(input);
        ValueReader va = new ValueReader(gzip);

        // A version mismatch deletes the file; cachedHeights stays null, so the superclass load
        // runs below.
        if(va.readInt() != AppSupport.getVersionMajor()){
          va.close();
          targetFile.delete();
        }else{
          // A stale modification time or a different path skips the data but keeps the file.
          if(
                (va.readLong() != sourceFile.lastModified())
            ||! va.readString(0).equals(this.sourceFile.getAbsolutePath())
          ){
            cachedHeights = null;
          }else{
            // Reads must mirror saveCache: peaks, then the outer and inner counts, then each
            // array.
            cachedFlags = va.readShortArray();

            int index1 = va.readInt();
            int i2 = va.readInt();
            cachedHeights = new short[index1][i2][];

            // Both indices count down, matching the writer's order, so each array returns to its
            // original slot.
            while(--index1 >= 0){
              int j2 = i2;
              while(--j2 >= 0) cachedHeights[index1][j2] = va.readShortArray();
            }
          }

          va.close();
          // Touching the file marks it as recently used, which affects which files cleanCache
          // keeps.
          targetFile.setLastModified(System.currentTimeMillis());
        }
      }
    }catch(Exception exception){
      Log.log((byte) 6, this, exception);
      // Any failure clears both arrays so the getters fall back to the superclass.
      cachedHeights = null;
      cachedFlags = null;
    }

    if(cachedHeights == null) super.loadCache();
  }

  public final void saveCache(){
    // Data already loaded from disk is not written back.
    if(cachedHeights != null) return;

    super.saveCache();

    if(isFinished()) return;

    try{
      File sourceFile = new File(this.path);

      File targetFile = cacheFile(context, sourceFile, getStepSize(), getFrameCount(), getChannelCount2());
      targetFile.getParentFile().mkdirs();

      FileOutputStream output = new FileOutputStream(targetFile);
      GzipSink gzip = new GzipSink(output);
      ValueWriter vh = new ValueWriter(gzip);

      vh.writeInt(AppSupport.getVersionMajor()).writeLong(sourceFile.lastModified()).writeString(this.sourceFile.getAbsolutePath());
      vh.writeShortArray(getPeaks());

      short[][][] outerTable = getFrames();
      vh.writeInt(outerTable.length);

      if(outerTable.length != 0){
        vh.writeInt(outerTable[0].length);

        int index = outerTable.length;
        int innerCount = outerTable[0].length;

        while(--index >= 0){
          int i2 = innerCount;
          while(--i2 >= 0) vh.writeShortArray(outerTable[index][i2]);
        }

      }else{
        // An inner count of zero is still written so the reader always finds two ints; it then
        // allocates an empty table.
        vh.writeInt(0);
      }

      vh.delegate.flush();
      // Finishing the gzip stream writes its trailer before close, so the reader sees a complete
      // gzip stream.
      gzip.gzipStream.finish();
      gzip.gzipStream.close();
    }catch(Exception exception){
      Log.log((byte) 6, this, exception);
    }
  }
}
