package lib;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;

public class ClipExporter extends MediaConverter
{
  private void extractStreams(long from, long to, boolean excludeVideo, ItemList tempFiles, ItemList indices)
  {
    long begin = MathUtils.min(from, to);
    long end = MathUtils.max(begin, to);
    
    if((options.videoOffset == Integer.MIN_VALUE) && (options.audioOffset == Integer.MIN_VALUE))
    {
      // all selected streams are copied in one pass
      onFinish = new Concatenator();
      for(int i = 0; i < options.tracks.size(); i++)
      {
        if(excludeVideo && (118 == (Integer)((Triple)options.tracks.get(i)).second)) continue;
        indices.add((Integer)((Triple)options.tracks.get(i)).first);
      };
      if(indices.isEmpty()) return;

      int[] streams = IntArrays.toIntArray((Integer[])indices.toArray(new Integer[indices.size()]));
      tempFiles.add(MediaConverter.tempName(options.tempDir));
      int r = onFinish.trimToFile(options.input.getAbsolutePath(), streams, begin, end, (String)tempFiles.current(), "matroska");
      if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);

      for(int i = 0, i1 = indices.size(); i < i1; i++)
      {
        if(i > 0) tempFiles.add((String)tempFiles.peek());
        indices.set(i, Integer.valueOf(i));
      };
      return;
    };

    ProgressTracker progress = new ProgressTracker((int)options.tracks.size());
    for(int i = 0; i < options.tracks.size(); i++)
    {
      if(excludeVideo && (118 == (Integer)((Triple)options.tracks.get(i)).second)) continue;
      
      tempFiles.add(MediaConverter.tempName(options.tempDir));
      indices.add(Integer.valueOf(0));
      if((118 == (Integer)((Triple)options.tracks.get(i)).second) && (options.videoOffset == Integer.MIN_VALUE) ||
        (97 == (Integer)((Triple)options.tracks.get(i)).second) && (options.audioOffset == Integer.MIN_VALUE) ||
        115 == (Integer)((Triple)options.tracks.get(i)).second)
      {
        Concatenator script = new Concatenator();
        int r = script.trimToFile(options.input.getAbsolutePath(), new int[] {(Integer)((Triple)options.tracks.get(i)).first}, begin, end, (String)tempFiles.current(), "matroska");
        if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + script.errorCode);
      }
      else
      {
        encodeClip(options.input.getAbsolutePath(), (String)((Triple)options.tracks.get(i)).third, (Integer)((Triple)options.tracks.get(i)).first, (Integer)((Triple)options.tracks.get(i)).second, begin * 1000L, end * 1000L, (String)tempFiles.current(), "matroska", progress);
      };

      progress.reset();
    };
  };

  private void muxTracks(ItemList tempFiles, int[] indices, String tempFile, String containerFormat)
  {
    onFinish = new Concatenator();
              
    if(indices == null) indices = new int[tempFiles.size()];
    int r = onFinish.concatenate((String[])tempFiles.toArray(new String[tempFiles.size()]), indices, new boolean[tempFiles.size()], tempFile, containerFormat, null);
    if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);
  };
  
  private void exportEach(boolean forEachVideo, int forEachTime, ItemList exportPaths, String part)
  {
    int nVideo = 0;
    for(int i = options.tracks.size(); --i >= 0;) if(118 == (Integer)((Triple)options.tracks.get(i)).second)
      nVideo++;

    outputPath = ExportSupport.buildOutputName(options.tempDir, options.mode, part);
    ProgressTracker progress = new ProgressTracker(nVideo);
    for(int i = options.tracks.size(); --i >= 0;) if(118 == (Integer)((Triple)options.tracks.get(i)).second)
    {
      if(nVideo > 1) outputPath = ExportSupport.buildOutputName(options.tempDir, options.mode, part + Integer.toString(i));
      transcodeFile(options.input.getAbsolutePath(), (String)((Triple)options.tracks.get(i)).third, (Integer)((Triple)options.tracks.get(i)).first, (Long)((ItemList)options.timeMap.get(Integer.valueOf(-5452717))).get(forEachTime), (Long)((ItemList)options.timeMap.get(Integer.valueOf(-13792021))).get(forEachTime), outputPath, forEachVideo, progress, this);

      if(exportPaths != null) exportPaths.add(outputPath);
      if(nVideo == 1) break;
      progress.reset();
    };
  };
  
  @SneakyThrows
  private void runExport()
  {
    ItemList tempFiles = new ObjectList();
    ItemList indices = new ObjectList();
    String tempFile = options.input.getAbsolutePath();
    ProgressTracker progress = new ProgressTracker((int)(options.tracks.size() * 2) + 1);
    
    long begin = (Long)((ItemList)options.timeMap.get(Integer.valueOf(-5452717))).get(0);
    long end = (Long)((ItemList)options.timeMap.get(Integer.valueOf(-13792021))).get(0);
    begin = MathUtils.min(begin, end);
    end = MathUtils.max(begin, end);
    extractStreams(begin, end, true, tempFiles, indices);
    
    onFinish = null;
    progress.reset(); progressValue = progress.percentDone(0L);
    for(int i = 0; running && (i < options.tracks.size()); i++) if(118 == (Integer)((Triple)options.tracks.get(i)).second)
    {
      String outputPath = MediaConverter.tempName(options.tempDir);
      double d = transcodeFile(options.input.getAbsolutePath(), (String)((Triple)options.tracks.get(i)).third, (Integer)((Triple)options.tracks.get(i)).first, begin, end, outputPath, false, progress, this);
      if(d < 0) break;
      progress.reset();
        
      tempFiles.add(MediaConverter.tempName(options.tempDir));
      VideoWriter encWriter = MediaConverter.createEncoder(options, (String)tempFiles.current(), "matroska", true, false);
      encWriter.setDuration(d);
      encWriter.finish();

      PngFile inVideo = new PngFile(outputPath);
      try
      {
        ListBuilder iBuffers = new ArrayListBuilder(true, 3);
        ListBuilder oBuffers = new ArrayListBuilder(true, iBuffers.size3());
        for(int i1 = iBuffers.size3(); --i1 >= 0;) iBuffers.add(new int[inVideo.width * inVideo.height]);
        ByteBuffer bBuffer = ByteBuffer.allocate(((int[])iBuffers.peek()).length << 2);

        Thread thread = new EncodeWorker
                 (this, inVideo, iBuffers, oBuffers);
        thread.setName(EncoderSettings.class.getName());
        thread.setDaemon(true);
        thread.start();
        progress.stepTotal = inVideo.getFrameCount() - 1;
        long endMs = inVideo.getFrameOffset(inVideo.getFrameCount() - 1) * 1000L;
        // frames are written in reverse order
        for(int w = inVideo.width, h = inVideo.height, v = 0, i1 = inVideo.getFrameCount(); (--i1 >= 0) && running;)
        {
          while(paused && running) Thread.sleep(200);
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
        new File(outputPath).delete();
      };

      indices.add(Integer.valueOf(0));
      progress.reset();
    };
    if(running) muxTracks(tempFiles, IntArrays.toIntArray((Integer[])indices.toArray(new Integer[indices.size()])), outputPath, options.mode);
    for(String f : (Iterable<String>)tempFiles.elements()) if(!running || !tempFile.equals(f)) new File(f).delete();
  };
  
  @Override
  protected final void processInput()
  {
    ItemList tempFiles = new ObjectList(options.tracks.size());
    ItemList indices = new ObjectList();

    switch((Integer)((Triple)options.tracks.first()).first)
    {
      case 10901:
        if("v2pLFN".equals(options.mode))
        {
          exportEach(false, 0, null, "");
          return;
        };
        extractStreams((Long)((ItemList)options.timeMap.get(Integer.valueOf(-5452717))).get(0), (Long)((ItemList)options.timeMap.get(Integer.valueOf(-13792021))).get(0), false, tempFiles, indices);
        if(running) muxTracks(tempFiles, IntArrays.toIntArray((Integer[])indices.toArray(new Integer[indices.size()])), outputPath, options.mode);
        for(String f : (Iterable<String>)tempFiles.elements()) new File(f).delete();
        return;

      case 10902:
        if("v2pLFN".equals(options.mode))
        {
          exportEach(true, 0, null, "");
          return;
        };
        runExport();
        return;

      case 10903:
        break;

      case 10904:
        ValueMap invert = options.timeMap;
        options.timeMap = new FlexMap();
        if((Long)((ItemList)invert.get(Integer.valueOf(-5452717))).get(0) > 0)
        {
          ProgressTracker.addToList(options.timeMap, Integer.valueOf(-5452717), ((ItemList)invert.get(Integer.valueOf(-5452717))).size(), 0L);
          ProgressTracker.addToList(options.timeMap, Integer.valueOf(-13792021), ((ItemList)invert.get(Integer.valueOf(-5452717))).size(), (Long)((ItemList)invert.get(Integer.valueOf(-5452717))).get(0));
        };
        for(int i = 0, i1 = ((ItemList)invert.get(Integer.valueOf(-13792021))).size(), j = ((ItemList)invert.get(Integer.valueOf(-5452717))).size() - 1; i < i1; i++)
        {
          ProgressTracker.addToList(options.timeMap, Integer.valueOf(-5452717), ((ItemList)invert.get(Integer.valueOf(-5452717))).size(), (Long)((ItemList)invert.get(Integer.valueOf(-13792021))).get(i));
          if(i == j) ProgressTracker.addToList(options.timeMap, Integer.valueOf(-13792021), ((ItemList)invert.get(Integer.valueOf(-5452717))).size(), options.duration);
          else ProgressTracker.addToList(options.timeMap, Integer.valueOf(-13792021), ((ItemList)invert.get(Integer.valueOf(-5452717))).size(), (Long)((ItemList)invert.get(Integer.valueOf(-5452717))).get(i + 1));
        };
        break;
        
      default:
        throw new IllegalArgumentException(String.valueOf(((Triple)options.tracks.first()).first));
    };

    if("v2pLFN".equals(options.mode))
    {
      String exportPath = outputPath;
      tempFiles.sorted();
      for(int i = 0, i1 = ((ItemList)options.timeMap.get(Integer.valueOf(-5452717))).size(); i < i1; i++) exportEach(false, i, tempFiles, Integer.toHexString(i));

      if((Boolean)options.keepParts) if(tempFiles.size() > 1)
      {
        PngFile outVideo = new PngFile((String)tempFiles.first());
        outVideo.mergeFiles((String[])tempFiles.toArray(new String[tempFiles.size()]), exportPath);
        outVideo.close();
        for(String f : (Iterable<String>)tempFiles.elements()) new File(f).delete();
      };
      return;
    };

    for(int i = 0, i1 = ((ItemList)options.timeMap.get(Integer.valueOf(-5452717))).size(); i < i1; i++)
    {
      ItemList partFiles = new ObjectList(options.tracks.size());
      
      try
      {
        extractStreams((Long)((ItemList)options.timeMap.get(Integer.valueOf(-5452717))).get(i), (Long)((ItemList)options.timeMap.get(Integer.valueOf(-13792021))).get(i), false, partFiles, indices);
        if(!running) break;

        tempFiles.add(MediaConverter.tempName(options.tempDir));
        muxTracks(partFiles, IntArrays.toIntArray((Integer[])indices.toArray(new Integer[indices.size()])), (String)tempFiles.current(), "matroska");
      }
      finally
      {
        indices.sorted();

        for(String f : (Iterable<String>)partFiles.elements()) new File(f).delete();
      };
    };
    if(running) if(!(Boolean)options.keepParts)
      for(int i = 0, i2 = tempFiles.size(); i < i2; i++)
      {
        outputPath = ExportSupport.buildOutputName(options.tempDir, options.mode, Integer.toString(i));
        onFinish = new Concatenator();
        int r = onFinish.concat(new String[] {(String)tempFiles.get(i)}, outputPath, options.mode);
        if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);
      }
    else
    {
      onFinish = new Concatenator();
      int r = onFinish.concat((String[])tempFiles.toArray(new String[tempFiles.size()]), outputPath, options.mode);
      if(r < 0) throw new UnsupportedOperationException(Integer.toString(r) + "/" + onFinish.errorCode);
    };
    for(String f : (Iterable<String>)tempFiles.elements()) new File(f).delete();
  };
};
