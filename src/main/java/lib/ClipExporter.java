/*
 * Cuts time ranges out of the input media file and writes them to the output, by stream copy, by
 * re-encoding or, for one mode, by rewriting frames in reverse order. processInput picks the mode
 * from the key of the first options.streams entry and reads ranges from two metadata lists (keys
 * -5452717 for begins, -13792021 for ends) paired by index. extractStreams writes one matroska
 * temp file per stream and fills a parallel indices list, which muxTracks passes to
 * Concatenator.concatenate. The inherited fields options, outputPath, onFinish, running, paused
 * and progressValue are shared with MediaConverter and the worker thread.
 */
package lib;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

public class ClipExporter extends MediaConverter
{
  /**
   * Appends to tempFiles and indices as parallel lists, so entry k of indices is the stream number
   * inside temp file k that the mux step picks. Stream entries are read from index 1 on, so entry
   * 0 is never extracted here.
   */
  private void extractStreams(long from, long to, boolean excludeVideo, ObjectList2 tempFiles, ObjectList2 indices)
  {
    // Swapping lets callers pass the two bounds in either order, e.g. from=50, to=20 gives
    // begin=20, end=50.
    long begin = MathUtils.min(from, to);
    long end = MathUtils.max(from, to);
    
    // Copy mode applies only when both threads and codecId are Integer.MIN_VALUE; then nothing is
    // re-encoded.
    if((options.threads == Integer.MIN_VALUE) && (options.codecId == Integer.MIN_VALUE))
    {
      // all selected streams are copied in one pass
      onFinish = new Concatenator();
      // When excludeVideo is set, entries whose value is 118 are skipped here and again in the
      // per-stream loop.
      for(int i = 1; i < options.streams.size(); i++)
      {
        if(excludeVideo && (118 == (Integer)((TripleEntry)options.streams.get(i)).value)) continue;
        indices.add((Integer)((TripleEntry)options.streams.get(i)).key);
      };
      // With no stream left, nothing is trimmed and both lists stay empty.
      if(indices.isEmpty()) return;

      // The kept stream keys go into one trimToFile call, so the clip is cut once into a single
      // temp file.
      int[] streams = IntArrays.toIntArray((Integer[])indices.toArray(new Integer[indices.size()]));
      tempFiles.add(MediaConverter.tempName(options.outputFile));
      int r = onFinish.trimToFile(options.inputFile.getAbsolutePath(), streams, begin, end, (String)tempFiles.current(), "matroska");
      if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);

      // Every stream now lives in the same file, so the path is repeated once per stream and
      // indices are renumbered 0..n-1. With three streams, tempFiles holds the path three times
      // and indices becomes [0, 1, 2].
      for(int i = 0, i1 = indices.size(); i < i1; i++)
      {
        if(i > 0) tempFiles.add((String)tempFiles.current());
        indices.set(i, Integer.valueOf(i));
      };
      return;
    };

    // Each stream gets its own temp file holding that stream only, hence index 0 for each.
    ProgressTracker progress = new ProgressTracker((int)options.streams.size());
    for(int i = 1; i < options.streams.size(); i++)
    {
      if(excludeVideo && (118 == (Integer)((TripleEntry)options.streams.get(i)).value)) continue;
      
      tempFiles.add(MediaConverter.tempName(options.outputFile));
      indices.add(Integer.valueOf(0));
      // Because && binds tighter than ||, a stream is copied when it is 118 with threads unset, 97
      // with codecId unset, or 115 in any case; every other stream is re-encoded.
      if((118 == (Integer)((TripleEntry)options.streams.get(i)).value) && (options.threads == Integer.MIN_VALUE) ||
        (97 == (Integer)((TripleEntry)options.streams.get(i)).value) && (options.codecId == Integer.MIN_VALUE) ||
        115 == (Integer)((TripleEntry)options.streams.get(i)).value)
      {
        Concatenator script = new Concatenator();
        int r = script.trimToFile(options.inputFile.getAbsolutePath(), new int[] {(Integer)((TripleEntry)options.streams.get(i)).key}, begin, end, (String)tempFiles.current(), "matroska");
        if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + script.errorCode);
      }
      else
      {
        // encodeClip takes its bounds multiplied by 1000, unlike trimToFile, which gets begin and
        // end unchanged.
        encodeClip(options.inputFile.getAbsolutePath(), (String)((TripleEntry)options.streams.get(i)).third, (Integer)((TripleEntry)options.streams.get(i)).key, (Integer)((TripleEntry)options.streams.get(i)).value, begin * 1000L, end * 1000L, (String)tempFiles.current(), "matroska", progress);
      };

      progress.reset();
    };
  };

  /**
   * A null indices array becomes all zeros, picking stream 0 of each temp file; a negative result
   * from concatenate is thrown with the Concatenator error code.
   */
  private void muxTracks(ObjectList2 tempFiles, int[] indices, String tempFile, String containerFormat)
  {
    onFinish = new Concatenator();
              
    if(indices == null) indices = new int[tempFiles.size()];
    int r = onFinish.concatenate((String[])tempFiles.toArray(new String[tempFiles.size()]), indices, new boolean[tempFiles.size()], tempFile, containerFormat, null);
    if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);
  };
  
  /**
   * Transcodes each stream whose value is 118 over the range at position forEachTime, and records
   * each output path when exportPaths is not null.
   */
  private void exportEach(boolean forEachVideo, int forEachTime, ObjectList2 exportPaths, String part)
  {
    int nVideo = 0;
    // The count decides the naming: with more than one such stream, the stream index is appended
    // to part so outputs don't overwrite each other.
    for(int i = options.streams.size(); --i >= 0;) if(118 == (Integer)((TripleEntry)options.streams.get(i)).value)
      nVideo++;

    outputPath = ExportSupport.buildOutputName(options.outputFile, options.codec, part);
    ProgressTracker progress = new ProgressTracker(nVideo);
    for(int i = options.streams.size(); --i >= 0;) if(118 == (Integer)((TripleEntry)options.streams.get(i)).value)
    {
      if(nVideo > 1) outputPath = ExportSupport.buildOutputName(options.outputFile, options.codec, part + Integer.toString(i));
      transcodeFile(options.inputFile.getAbsolutePath(), (String)((TripleEntry)options.streams.get(i)).third, (Integer)((TripleEntry)options.streams.get(i)).key, (Long)((ObjectList2)options.metadata.get(Integer.valueOf(-5452717))).get(forEachTime), (Long)((ObjectList2)options.metadata.get(Integer.valueOf(-13792021))).get(forEachTime), outputPath, forEachVideo, progress, this);

      if(exportPaths != null) exportPaths.add(outputPath);
      // With a single such stream the loop stops after it.
      if(nVideo == 1) break;
      progress.reset();
    };
  };
  
  /**
   * Copies the other streams over the first range, transcodes each 118 stream to a temp file, then
   * re-encodes its frames last to first into a new matroska file. A second thread decodes frames
   * while this one encodes them, with pixel arrays passed between them through two deques. All
   * temp files are muxed into outputPath at the end.
   */
  @SneakyThrows
  private void runExport()
  {
    ObjectList2 tempFiles = new ObjectList();
    ObjectList2 indices = new ObjectList();
    String tempFile = options.inputFile.getAbsolutePath();
    ProgressTracker progress = new ProgressTracker((int)(options.streams.size() * 2) + 1);
    
    long begin = (Long)((ObjectList2)options.metadata.get(Integer.valueOf(-5452717))).get(0);
    long end = (Long)((ObjectList2)options.metadata.get(Integer.valueOf(-13792021))).get(0);
    long from = begin;
    begin = MathUtils.min(from, end);
    end = MathUtils.max(from, end);
    // excludeVideo is true, so only the non-118 streams are extracted here; the 118 streams are
    // appended by the loop below.
    extractStreams(begin, end, true, tempFiles, indices);
    
    onFinish = null;
    progress.reset(); progressValue = progress.percentDone(0L);
    for(int i = 0; running && (i < options.streams.size()); i++) if(118 == (Integer)((TripleEntry)options.streams.get(i)).value)
    {
      String outputPath = MediaConverter.tempName(options.outputFile);
      double d = transcodeFile(options.inputFile.getAbsolutePath(), (String)((TripleEntry)options.streams.get(i)).third, (Integer)((TripleEntry)options.streams.get(i)).key, begin, end, outputPath, false, progress, this);
      // A negative duration from transcodeFile stops the loop, leaving this stream out of the mux.
      if(d < 0) break;
      progress.reset();
        
      tempFiles.add(MediaConverter.tempName(options.outputFile));
      // The encoder writes to its own temp file, which is the one added to tempFiles; the
      // transcoded file at outputPath is only read and then deleted.
      VideoWriter encWriter = MediaConverter.createEncoder(options, (String)tempFiles.current(), "matroska", true, false);
      encWriter.setDuration(d);
      encWriter.finish();

      PngFile inVideo = new PngFile(outputPath);
      try
      {
        // Three pixel arrays circulate: iBuffers holds free arrays for the worker to fill, and
        // oBuffers holds filled frames for this loop to encode.
        LinkedBag iBuffers = new WorkDeque(true, 3);
        LinkedBag oBuffers = new WorkDeque(true, iBuffers.capacity());
        for(int i1 = iBuffers.capacity(); --i1 >= 0;) iBuffers.offer(new int[inVideo.width * inVideo.height]);
        // Four bytes per int pixel, so a 640x480 frame needs 1,228,800 bytes.
        ByteBuffer bBuffer = ByteBuffer.allocate(((int[])iBuffers.peekValue()).length << 2);

        Thread thread = new EncodeWorker
                 (this, inVideo, iBuffers, oBuffers);
        thread.setName(EncoderSettings.class.getName());
        thread.setDaemon(true);
        thread.start();
        progress.stepTotal = inVideo.getFrameCount() - 1;
        // Timestamps run from zero upward as frames are taken from the last one down. For offsets
        // 0, 1 and 2, frame 2 gets 0 ms and frame 0 gets 2000 ms.
        long endMs = inVideo.getFrameOffset(inVideo.getFrameCount() - 1) * 1000L;
        // frames are written in reverse order
        for(int w = inVideo.width, h = inVideo.height, v = 0, i1 = inVideo.getFrameCount(); (--i1 >= 0) && running;)
        {
          while(paused && running) Thread.sleep(200);
          // Each frame array taken from oBuffers goes back to iBuffers below, so the worker can
          // refill it.
          int[] pixels = (int[])oBuffers.getAt(0L);

          encWriter.setTimestamp(endMs - (inVideo.getFrameOffset(i1) * 1000L));
          bBuffer.rewind(); bBuffer.asIntBuffer().put(pixels);
          encWriter.writeVideoFrame(w, h, 32, 0, w, 25, new Buffer[] {bBuffer});

          iBuffers.push(pixels);
          progressValue = progress.percentDone(v++);
        };
      }
      finally
      {
        inVideo.close();
        encWriter.close();
        // The transcoded temp file is removed even when encoding throws.
        new File(outputPath).delete();
      };

      indices.add(Integer.valueOf(0));
      progress.reset();
    };
    // Muxing is skipped when the run was stopped, and the temp files are still deleted below.
    if(running) muxTracks(tempFiles, IntArrays.toIntArray((Integer[])indices.toArray(new Integer[indices.size()])), outputPath, options.codec);
    // Paths equal to the input file are spared only while running.
    for(String f : (Iterable<String>)tempFiles.elements()) if(!running || !tempFile.equals(f)) new File(f).delete();
  };
  
  /**
   * Dispatches on the key of the first streams entry: 10901 and 10902 export a single range, 10903
   * uses the given ranges, and 10904 replaces them with the gaps between them. Any other key
   * throws IllegalArgumentException.
   */
  @Override
  protected final void processInput()
  {
    ObjectList2 tempFiles = new ObjectList(options.streams.size());
    ObjectList2 indices = new ObjectList();

    switch((Integer)((TripleEntry)options.streams.first()).key)
    {
      case 10901:
        // For this codec string each range is written straight by transcodeFile through exportEach
        // instead of going through temp files.
        if("v2pLFN".equals(options.codec))
        {
          exportEach(false, 0, null, "");
          return;
        };
        extractStreams((Long)((ObjectList2)options.metadata.get(Integer.valueOf(-5452717))).get(0), (Long)((ObjectList2)options.metadata.get(Integer.valueOf(-13792021))).get(0), false, tempFiles, indices);
        if(running) muxTracks(tempFiles, IntArrays.toIntArray((Integer[])indices.toArray(new Integer[indices.size()])), outputPath, options.codec);
        // In copy mode the same path can occur several times; repeated deletes of it just fail
        // without error.
        for(String f : (Iterable<String>)tempFiles.elements()) new File(f).delete();
        return;

      case 10902:
        if("v2pLFN".equals(options.codec))
        {
          exportEach(true, 0, null, "");
          return;
        };
        runExport();
        return;

      case 10903:
        break;

      // Builds the complement of the ranges: starts [10, 50] and ends [20, 60] with duration 100
      // become [0,10], [20,50] and [60,100]. The leading range is added only when the first begin
      // is above zero.
      case 10904:
        SortedMap invert = options.metadata;
        options.metadata = new FlexMap();
        if((Long)((ObjectList2)invert.get(Integer.valueOf(-5452717))).get(0) > 0)
        {
          ProgressTracker.addToList(options.metadata, Integer.valueOf(-5452717), ((ObjectList2)invert.get(Integer.valueOf(-5452717))).size(), 0L);
          ProgressTracker.addToList(options.metadata, Integer.valueOf(-13792021), ((ObjectList2)invert.get(Integer.valueOf(-5452717))).size(), (Long)((ObjectList2)invert.get(Integer.valueOf(-5452717))).get(0));
        };
        // Each new range starts at an old end and stops at the next old begin; when i reaches the
        // last begin index, it stops at options.duration instead.
        for(int i = 0, i1 = ((ObjectList2)invert.get(Integer.valueOf(-13792021))).size(), j = ((ObjectList2)invert.get(Integer.valueOf(-5452717))).size() - 1; i < i1; i++)
        {
          ProgressTracker.addToList(options.metadata, Integer.valueOf(-5452717), ((ObjectList2)invert.get(Integer.valueOf(-5452717))).size(), (Long)((ObjectList2)invert.get(Integer.valueOf(-13792021))).get(i));
          if(i == j) ProgressTracker.addToList(options.metadata, Integer.valueOf(-13792021), ((ObjectList2)invert.get(Integer.valueOf(-5452717))).size(), options.duration);
          else ProgressTracker.addToList(options.metadata, Integer.valueOf(-13792021), ((ObjectList2)invert.get(Integer.valueOf(-5452717))).size(), (Long)((ObjectList2)invert.get(Integer.valueOf(-5452717))).get(i + 1));
        };
        break;
        
      default:
        throw new IllegalArgumentException(String.valueOf(((TripleEntry)options.streams.first()).key));
    };

    if("v2pLFN".equals(options.codec))
    {
      // outputPath is saved first because exportEach overwrites it with per-range names.
      String exportPath = outputPath;
      tempFiles.clear();
      for(int i = 0, i1 = ((ObjectList2)options.metadata.get(Integer.valueOf(-5452717))).size(); i < i1; i++) exportEach(false, i, tempFiles, Integer.toHexString(i));

      // Parts are merged into the saved path only when options.extra is true and more than one
      // part exists; otherwise the per-range files stay as they are.
      if((Boolean)options.extra) if(tempFiles.size() > 1)
      {
        PngFile outVideo = new PngFile((String)tempFiles.first());
        outVideo.mergeFiles((String[])tempFiles.toArray(new String[tempFiles.size()]), exportPath);
        outVideo.close();
        for(String f : (Iterable<String>)tempFiles.elements()) new File(f).delete();
      };
      return;
    };

    // Each range is extracted and muxed into one matroska temp file, giving one temp file per
    // range in tempFiles.
    for(int i = 0, i1 = ((ObjectList2)options.metadata.get(Integer.valueOf(-5452717))).size(); i < i1; i++)
    {
      ObjectList2 partFiles = new ObjectList(options.streams.size());
      
      try
      {
        extractStreams((Long)((ObjectList2)options.metadata.get(Integer.valueOf(-5452717))).get(i), (Long)((ObjectList2)options.metadata.get(Integer.valueOf(-13792021))).get(i), false, partFiles, indices);
        // The finally block still runs on this break, so indices are cleared and part files
        // deleted.
        if(!running) break;

        tempFiles.add(MediaConverter.tempName(options.outputFile));
        muxTracks(partFiles, IntArrays.toIntArray((Integer[])indices.toArray(new Integer[indices.size()])), (String)tempFiles.current(), "matroska");
      }
      finally
      {
        // indices is shared across ranges and must be empty before the next extractStreams call
        // adds to it.
        indices.clear();

        for(String f : (Iterable<String>)partFiles.elements()) new File(f).delete();
      };
    };
    // The else below binds to the inner if, so it runs only while running with options.extra true,
    // joining all ranges into outputPath. With extra false, each range is written to its own
    // numbered output.
    if(running) if(!(Boolean)options.extra)
      for(int i = 0, i2 = tempFiles.size(); i < i2; i++)
      {
        outputPath = ExportSupport.buildOutputName(options.outputFile, options.codec, Integer.toString(i));
        onFinish = new Concatenator();
        int r = onFinish.joinFiles(new String[] {(String)tempFiles.get(i)}, outputPath, options.codec);
        if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);
      }
    else
    {
      onFinish = new Concatenator();
      int r = onFinish.joinFiles((String[])tempFiles.toArray(new String[tempFiles.size()]), outputPath, options.codec);
      if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);
    };
    // The per-range temp files are deleted whether or not they were joined.
    for(String f : (Iterable<String>)tempFiles.elements()) new File(f).delete();
  };
};
