package lib;

import lombok.SneakyThrows;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avformat.AVOutputFormat;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.PointerPointer;

public final class Concatenator {

  // the time in milliseconds of the bit of content currently being written out
  public long position = 0L;
  /**
   * Largest estimated duration in milliseconds among the streams handled by the current operation.
   */
  public long totalDuration = 0L;
  
  // if true, an operation in progress will continue
  // otherwise, it will terminate ASAP
  public boolean running = true;
  
  // if this flag is true and @running is true, then consumers will sleep
  public boolean paused = false;

  /**
   * Shifts a packet's pts and dts by an offset given in milliseconds.
   */
  private static void offsetPacket (AVPacket packet, AVRational tb, long offset) {
    // Converts each timestamp to milliseconds, adds the offset there, then converts back, so the
    // result is truncated to whole milliseconds. With time base 1/90000, pts 180000 is 2000 ms; an
    // offset of 500 gives 2500 ms, which goes back to pts 225000.
    packet.pts ((packet.pts () * tb.num () * 1000L / tb.den () + offset) * tb.den () / tb.num () / 1000L);
    packet.dts ((packet.dts () * tb.num () * 1000L / tb.den () + offset) * tb.den () / tb.num () / 1000L);
  }

  /**
   * get the best estimate for the milliseconds of a stream
   * 
   * @param s input stream
   * @param tb its time base
   * @param ic input AVFormatContext
   * @return an estimated value in milliseconds
   */
  private static long streamDurationMs (AVStream s, AVRational tb, AVFormatContext ic) {
    long streamDurationMs;
    // A stream duration that is unset or not positive falls back to the container duration. That
    // value is in AV_TIME_BASE units (microseconds), hence the division by 1000.
    if ((streamDurationMs = s.duration () * tb.num () * 1000L / tb.den ()) <= 0) {
      streamDurationMs = ic.duration () / 1000L;
    }
    return streamDurationMs;
  }

  
  /**
   * The last libav return code. The methods themselves return their own negative codes.
   */
  public int errorCode = 0;

  
  /**
   * Muxes one selected stream from each input file into a single output file.
   * 
   * The input files' packets are not decoded; they are read round-robin from the inputs
   *   and written to the output with rescaled timestamps.
   * 
   * @param files Array of paths to the input media files.
   * 
   * @param iSelect Index of the stream to select from each input file.
   * 
   * @param copyMeta Flags telling whether to copy each selected stream's metadata.
   * 
   * @param outFile Output file's path.
   * 
   * @param outFmt Format name to request for the output file, or null to guess it 
   *                 from the output file name.
   * 
   * @param meta Key/value pairs written as the output's container metadata, may be null.
   * 
   * @return 0 for success or less than 0 for error. 
   */
  @SneakyThrows
  public final int concatenate (String[] files, int[] iSelect, boolean[] copyMeta,
      String outFile, String outFmt, EntryChain meta) {

    if (iSelect.length == 0)
      return -1001; // nothing selected
    // More selections than files is allowed, and the extra entries are ignored. copyMeta must have
    // at least files.length entries.
    if (iSelect.length < files.length) // fewer selections than input files
      return -1000;
    
    AVFormatContext oc = new AVFormatContext (null);
    AVOutputFormat ofmt = avformat.av_guess_format (outFmt, outFile, null);

    if ((errorCode = avformat.avformat_alloc_output_context2 (oc, ofmt, null, outFile)) < 0)
      return -1211; // could not allocate the output context

    if (ofmt == null) {
      // Taken from the allocated context so the AVFMT_NOFILE checks here and in the finally block
      // always have a format to read.
      ofmt = oc.oformat ();
    }

    ObjectList2 inputsList = new ObjectList (files.length);

    AVPacket pkt = avcodec.av_packet_alloc (); // allocate an empty packet

    try {
      
      // open the input files
      
      int i = 0;
      
      for (int n = files.length;  i < n;  ++i) {
        
        // open ith file
        
        AVFormatContext ic = new AVFormatContext (null);
        
        AVDictionary options = new AVDictionary (null);

        if ((errorCode = avformat.avformat_open_input (ic, files[i], null, options)) < 0)
          return -1204; // couldn't open file

        // avformat_open_input leaves any unused options in this dictionary, so it is freed once
        // the input is open.
        avutil.av_dict_free (options);

        if ((errorCode = avformat.avformat_find_stream_info (ic, (PointerPointer) null)) < 0)
          return -1224;

        // iSelect[i] must be a valid stream index of input i.
        AVStream inStream = ic.streams (iSelect[i]);
        
        AVRational inTimeBase = inStream.time_base ();

        // Keeps the longest input duration. Progress is set to this value when the merge finishes.
        totalDuration = MathUtils.max (totalDuration, streamDurationMs (inStream, inTimeBase, ic));

        AVStream outStream = avformat.avformat_new_stream (oc, null);

        AVDictionary streamMeta = new AVDictionary (null);
        
        if (copyMeta[i])
          avutil.av_dict_copy (streamMeta, inStream.metadata (), 0);
        
        outStream.metadata (streamMeta);

        // copy codec parameters from the input stream to the output stream
        if ((errorCode = avcodec.avcodec_parameters_copy (outStream.codecpar (), inStream.codecpar ())) < 0)
          return -1229;
        
        outStream.codecpar ().codec_tag (0); // let the muxer choose the codec tag

        // remember the input context with its input and output streams
        (inputsList).add (new TripleEntry (ic, inStream, outStream));
      }

      AVDictionary outOptions = new AVDictionary (null);

      if ((ofmt.flags () & avformat.AVFMT_NOFILE) == 0) { // the output format needs a file to be opened

        AVIOContext pb =  new AVIOContext (null);

        if ((errorCode = avformat.avio_open2 (pb, outFile, avformat.AVIO_FLAG_WRITE, null, outOptions)) < 0)
          return -1213;
      
        oc.pb (pb);
      }

      AVDictionary avdMeta = new AVDictionary (null);

      // build the output's container metadata from the given pairs
      
      if (meta != null) {
        for (KeyValue entry : (Iterable<KeyValue>) meta.entries ()) {
          
          String k = (String) entry.key;
          String v = (String) entry.value;

          avutil.av_dict_set (avdMeta, k, v, 0);
        }
      }
      oc.metadata (avdMeta);

      if ((errorCode = avformat.avformat_write_header (oc, outOptions)) < 0) {
        return -1209;
      }
      

      avutil.av_dict_free (outOptions);

      
      // combine the input files' packets
      
      // indices of the inputs that still have packets
      ObjectList2 availableList = new ObjectList (inputsList.size ());
      
      // Fills the list with the highest index first, so slot 0 is the last input.
      for (int ii = inputsList.size ();  --ii >= 0;) {
        availableList.add (ii);
      }

      // loop with availableList until all packets written to output
      readLoop:
      while (running) {
        
        // read one packet from each remaining input
        
        for (int k = availableList.size ();  --k >= 0;) {

          // read next packet from input k
          
          int fileIndex = (Integer)availableList.get (k);          
          TripleEntry entry = (TripleEntry) inputsList.get (fileIndex);

          // Inputs are polled in descending k, which is ascending file index, because the list was
          // filled from the highest index down. Removing at k during this loop leaves the lower,
          // not yet visited slots in place.
          errorCode = avformat.av_read_frame ((AVFormatContext)entry.key, pkt);
          
          if (errorCode < 0) {
            // An input that fails to read is dropped. The whole merge ends only when the last
            // remaining input fails.
            if (availableList.size () != 1) {
              availableList.removeAt (k);
              continue; // drop the exhausted input
            }
            else break readLoop;
          }

          int selected = iSelect[fileIndex];
          
          if (pkt.stream_index () == selected) {
            
            AVRational tb = ((AVStream)entry.value).time_base ();
            // Read after avformat_write_header, because the muxer may change the output stream's
            // time base while writing the header.
            AVRational otb = ((AVStream)entry.third).time_base ();

            // track progress by the input at the front of the list
            if (k == 0) {
              // Slot 0 holds the highest file index still being read, so progress follows that
              // input.
              position = pkt.pts () * tb.num () * 1000L / tb.den ();
            }
            
            pkt.stream_index (((AVStream)entry.third).index ());
            
            avcodec.av_packet_rescale_ts (pkt, tb, otb);
            
            pkt.pos (-1); // set to unknown position
            
            errorCode = avformat.av_write_frame (oc, pkt);

            if (errorCode < 0) {
              return -144;
            }
          }
          
          // Packets from streams that were not selected are released without being written.
          avcodec.av_packet_unref (pkt);
        }
        
        while (paused && running)
          Thread.sleep (200L);
      }
      
      position = totalDuration;
      
      // flush the output
      {
        // A null packet flushes data the muxer still buffers before the trailer is written.
        avformat.av_write_frame (oc, null);
        
        avformat.av_write_trailer (oc);
      }
    }
    finally {
      avcodec.av_packet_free (pkt);

      if ((ofmt.flags () & avformat.AVFMT_NOFILE) == 0)
        avformat.avio_close (oc.pb ());


      for (int n = inputsList.size ();  --n >= 0;) {
        
        TripleEntry e = (TripleEntry) inputsList.get (n);
        
        // Stream metadata is freed here and then cleared, so avformat_free_context does not free
        // it a second time.
        if (((AVStream)e.third).metadata () != null) {
          
          AVDictionary m = ((AVStream)e.third).metadata ();
          
          avutil.av_dict_free (m);
          
          ((AVStream)e.third).metadata (null);
        }
        
        avformat.avformat_close_input ((AVFormatContext) ((TripleEntry)inputsList.get (n)).key);
      }

      avformat.avformat_free_context (oc);
      inputsList.clear ();
    }
    
    return 0;
  }

  
  /**
   * Finds the video keyframe of the selected stream nearest to a position.
   * 
   * @return the keyframe time in milliseconds, or a negative error code
   */
  private long findKeyframeTime (String inFile, int iSelect, long pos, long posThreshold) {

    // Opens its own context so the caller's read position in the same file is not disturbed.
    AVFormatContext ic = new AVFormatContext (null);

    AVDictionary options = new AVDictionary (null);

    errorCode = avformat.avformat_open_input (ic, inFile, null, options);
    
    if (errorCode < 0) {
      return -1204;
    }

    avutil.av_dict_free (options);

    errorCode = avformat.avformat_find_stream_info (ic, (PointerPointer) null);

    if (errorCode < 0) {
      return -1224;
    }

    AVStream s = ic.streams (iSelect);

    AVRational tb = s.time_base ();

    // The last keyframe at or before pos. It stays 0 if none is seen.
    long pos0 = 0L;
    
    AVPacket pkt = avcodec.av_packet_alloc (); // allocate an empty packet
    
    try {

      while (running) {

        errorCode = avformat.av_read_frame (ic, pkt);

        if (errorCode < 0)
          return pos0;

        if (iSelect == pkt.stream_index ()) {

          long npi = (pkt.pts () * tb.num () * 1000L / tb.den ());

          // Scanning stops at the threshold (the range end), and the keyframe found so far is
          // kept.
          if (npi > posThreshold)
            return pos0;

          if (s.codecpar ().codec_type () == avutil.AVMEDIA_TYPE_VIDEO && (pkt.flags () & avcodec.AV_PKT_FLAG_KEY) != 0) {

            if (npi > pos) {
              // Picks whichever bracketing keyframe is nearer, and a tie goes to the earlier one.
              // For pos 5000 with keyframes at 4000 and 5800, the distances are 1000 and 800, so
              // 5800 is returned.
              return (npi - pos) < (pos - pos0) ? npi : pos0;
            }
            else {
              pos0 = npi;
            }
          }
        }
        avcodec.av_packet_unref (pkt);
      }
    }
    finally {
      avcodec.av_packet_free (pkt);
      avformat.avformat_close_input (ic);
    }
    
    return 0L;
  }

  
  /**
   * Extracts a range of packets from one or more streams of the source file into 
   *   an output file, without decoding or re-encoding.
   * The start position is moved to the nearest video keyframe, and the output timestamps 
   *   are shifted so that the extracted range starts at 0.
   * 
   * @param iSource Path to the input media file.
   * 
   * @param iSelect Indices of the input streams to select, or null for all streams.
   * 
   * @param startPosition The selection range start position in milliseconds.
   * 
   * @param endPosition The selection range end position in milliseconds.
   * 
   * @param oFile Output file path.
   * 
   * @param oFmt Format name to request for the output file, or null to guess it 
   *               from the output file name.
   * 
   * @return error code or 0 for success
   */
  @SneakyThrows
  public final int trimToFile (String iSource, int[] iSelect, long startPosition, long endPosition, String oFile, String oFmt) {

    AVFormatContext ic = new AVFormatContext (null);

    AVDictionary options = new AVDictionary (null);

    if ((errorCode = avformat.avformat_open_input (ic, iSource, null, options)) < 0)
      return -1204;

    avutil.av_dict_free (options);

    if ((errorCode = avformat.avformat_find_stream_info (ic, (PointerPointer) null)) < 0)
      return -1224;

    if (iSelect == null) {
      
      // A null selection means every stream of the input, in index order.
      iSelect = new int[ic.nb_streams ()];
      
      for (int i = iSelect.length;  --i >= 0;) {
        iSelect[i] = i;
      }
    }
    
    AVFormatContext oc = new AVFormatContext (null);

    AVOutputFormat ofmt = avformat.av_guess_format (oFmt, oFile, null);

    if ((errorCode = avformat.avformat_alloc_output_context2 (oc, ofmt, null, oFile)) < 0) {
      
      avformat.avformat_close_input (ic);
      
      return -1211;
    }
    
    if (ofmt == null) {
      ofmt = oc.oformat ();
    }

    ObjectList2 inputsList = new ObjectList (iSelect.length);

    for (int i = 0, limit = iSelect.length; i < limit; ++i) {

      int j = iSelect[i];

      AVStream inStream0 = ic.streams (j);
      
      AVRational tb = inStream0.time_base ();

      totalDuration = MathUtils.max (totalDuration, streamDurationMs (inStream0, tb, ic));

      if (inStream0.codecpar ().codec_type () == avutil.AVMEDIA_TYPE_VIDEO) {       
        // Each later video stream searches from the start already moved by an earlier one.
        // Negative results are error codes and leave the start unchanged.
        long keyframe = findKeyframeTime (iSource, iSelect[i], startPosition, endPosition);
        if (keyframe >= 0)
          startPosition = keyframe;
      }
      
      AVStream outStream = avformat.avformat_new_stream (oc, null);
      
      AVDictionary streamMeta;
      avutil.av_dict_copy (streamMeta = new AVDictionary (null), inStream0.metadata (), 0);
      
      outStream.metadata (streamMeta);

      if ((errorCode = avcodec.avcodec_parameters_copy (outStream.codecpar (), inStream0.codecpar ())) < 0) {
          
        avformat.avformat_close_input (ic);
        avformat.avformat_free_context (oc);
        
        return -1229;
      }
      
      outStream.codecpar ().codec_tag (0);

      (inputsList).add (new KeyValue (inStream0, outStream));
    }

    AVDictionary outOptions = new AVDictionary (null);

    if ((ofmt.flags () & avformat.AVFMT_NOFILE) == 0) {

      AVIOContext pb;

      if ((errorCode = avformat.avio_open2 (pb =  new AVIOContext (null), oFile, avformat.AVIO_FLAG_WRITE, null, outOptions)) < 0) {
          
        avformat.avformat_close_input (ic);
        avformat.avformat_free_context (oc);
        
        return -1213;
      }
      
      oc.pb (pb);
    }

    AVDictionary avdMeta;
    avutil.av_dict_copy (avdMeta = new AVDictionary (null), ic.metadata (), 0);
    
    if ((errorCode = avformat.avformat_write_header ( oc.metadata (avdMeta), outOptions)) < 0) {
      
      avutil.av_dict_free (outOptions);
      
      avformat.avformat_close_input (ic);
      avformat.avformat_free_context (oc);
      
      return -1209;
    }
    
    avutil.av_dict_free (outOptions);

    
    // write from the range of input packets 
    AVPacket pkt = avcodec.av_packet_alloc (); // allocate an empty packet

    try {
      
      while (running) {

        // read next packet
        errorCode = avformat.av_read_frame (ic, pkt);

        if (errorCode < 0) {
          break;
        }

        // The position in iSelect is also the position in inputsList, because both were filled in
        // the same order.
        int k = ArrayUtils2.indexOf (iSelect, pkt.stream_index ());
        
        if (k >= 0) {

          KeyValue entry = (KeyValue) inputsList.get (k);

          AVRational tb = ((AVStream) entry.key).time_base ();
          
          position = pkt.pts () * tb.num () * 1000L / tb.den ();

          // The first selected packet past the end position stops the whole extraction, whichever
          // stream it belongs to.
          if (position > endPosition) {
            break;
          }
          if (position < startPosition) {
            // Skipping here also skips the unref and pause check at the bottom of the loop, so the
            // packet is released first.
            avcodec.av_packet_unref (pkt);
            continue;
          }

          // Shifts the range so that startPosition maps to time 0 in the output.
          offsetPacket (pkt, tb, -startPosition);

          AVRational otb = ((AVStream) entry.value).time_base ();

          pkt.stream_index (((AVStream) entry.value).index ());
          
          avcodec.av_packet_rescale_ts (pkt, tb, otb);
          
          pkt.pos (-1); // set to unknown position
          
          errorCode = avformat.av_write_frame (oc, pkt);

          if (errorCode < 0) {
            return -144;
          }
        }
        
        avcodec.av_packet_unref (pkt);
        
        while (paused  &&  running) {
          Thread.sleep (200L);
        }
      }
      
      position = totalDuration;
      
      // flush the output
      {
        avformat.av_write_frame (oc, null);
        
        avformat.av_write_trailer (oc);
      }
    }
    finally {
      
      avcodec.av_packet_free (pkt);

      if ((ofmt.flags () & avformat.AVFMT_NOFILE) == 0)
        avformat.avio_close (oc.pb ());


      for (int n = inputsList.size ();  --n >= 0;) {
        
        KeyValue e = (KeyValue) inputsList.get (n);
        
        if (((AVStream) e.value).metadata () != null) {
          
          AVDictionary m = ((AVStream) e.value).metadata ();
          
          avutil.av_dict_free (m);
          
          ((AVStream) e.value).metadata (null);
        }
      }
      
      avformat.avformat_free_context (oc);
      inputsList.clear();
      
      avformat.avformat_close_input (ic);
    }
    
    return 0;
  }

  
  /**
   * Appends the contents of a series of input files, one after another, to an output file.
   *   The files must have compatible streams.
   * 
   * The output streams are created from the first input file; stream j of every later 
   *   input file is written to output stream j. The packets of each input are shifted by the 
   *   accumulated duration of the inputs before it and rescaled to the output time base.
   * No container metadata is written.
   * 
   * @param files list of input file source paths
   * 
   * @param outFile Output file path.
   * 
   * @param outFmt Format name to request for the output file, or null to guess it 
   *                 from the output file name.
   * 
   * @return 0 for success or less than 0 for error
   */
  @SneakyThrows
  public final int joinFiles (String[] files, String outFile, String outFmt) {

    AVFormatContext oc = new AVFormatContext (null);

    AVOutputFormat ofmt = avformat.av_guess_format (outFmt, outFile, null);

    if ((errorCode = avformat.avformat_alloc_output_context2 (oc, ofmt, null, outFile)) < 0) {
      return -1211;
    }

    if (ofmt == null) {
      ofmt =  oc.oformat ();
    }
    
    ObjectList2 inputsList = new ObjectList (files.length);

    AVPacket pkt = avcodec.av_packet_alloc (); // allocate an empty packet

    try {

      // open the input files
      
      for (int i = 0, imax = files.length; i < imax; ++i) {
        
        AVFormatContext ic = new AVFormatContext (null);
        
        AVDictionary options = new AVDictionary (null);

        if ((errorCode = avformat.avformat_open_input (ic, files[i], null, options)) < 0) {
          return -1204;
        }

        avutil.av_dict_free (options);

        if ((errorCode = avformat.avformat_find_stream_info (ic, (PointerPointer) null)) < 0) {
          return -1224;
        }

        // Every stream of each input is used. Stream j of a later input is written to output
        // stream j of the first input, so a later input must not have more streams than the first.
        int iSelect[] = new int[ic.nb_streams ()];
        
        for (int ii = iSelect.length;  --ii >= 0;) {
          iSelect[ii] = ii;
        }

        ObjectList2 outputsList = new ObjectList ();

        for (int j = 0, jmax = iSelect.length; j < jmax; ++j) {

          int jSelect = iSelect[j];
          
          AVStream inStream = ic.streams (jSelect);
          
          AVRational tb = inStream.time_base ();
          
          if (j == 0) {
            // Only stream 0 of each input counts toward totalDuration.
            totalDuration = MathUtils.max (totalDuration, streamDurationMs (inStream, tb, ic));
          }

          AVStream outStream;

          if (i == 0) {

            outStream = avformat.avformat_new_stream (oc, null);
            
            if ((errorCode = avcodec.avcodec_parameters_copy (outStream.codecpar (), inStream.codecpar ())) < 0) {
              return -1229;
            }
            
            outStream.codecpar ().codec_tag (0);
          }
          else {
            // Output streams are shared by all inputs. They come from the first input's mapping
            // list.
            outStream = (AVStream) ((KeyValue) ((ObjectList2) ((KeyValue) inputsList.get (0)).value).get (j)).value;
          }

          outputsList.add (new KeyValue (inStream, outStream));
        }

        inputsList.add (new KeyValue (ic, outputsList));
      }

      AVDictionary outOptions = new AVDictionary (null);

      if ((ofmt.flags () & avformat.AVFMT_NOFILE) == 0) {
        
        AVIOContext pb = new AVIOContext (null);
        
        if ((errorCode = avformat.avio_open2 (pb, outFile, avformat.AVIO_FLAG_WRITE, null, outOptions)) < 0) {
          return -1213;
        }

        oc.pb (pb);
      }

      AVDictionary avdMeta;

      // The output gets an empty container dictionary, so no container metadata is written.
      if ((errorCode = avformat.avformat_write_header (oc.metadata (avdMeta = new AVDictionary (null)), outOptions)) < 0) {
        return -1209;
      }

      avutil.av_dict_free (outOptions);

      // append the packets of every input in order

      position = 0L;

      for (int i = 0, imax = inputsList.size (); running  &&  i < imax; ++i) {

        // write the packets from all streams of input i

        while (running) {

          // read the next packet of the current input
          errorCode = avformat.av_read_frame ((AVFormatContext) ((KeyValue) inputsList.get (i)).key, pkt);
          
          if (errorCode < 0) {
            // When an input ends, its container duration (microseconds) is added to the running
            // offset. The next input's packets are then shifted past the inputs before it.
            position += (((AVFormatContext) ((KeyValue) inputsList.get (i)).key).duration () / 1000L);
            break;
          }

          // map the packet to its output stream
          int streamIndex = pkt.stream_index ();
          
          if (streamIndex >= 0) {

            AVRational tb = ((AVStream) ((KeyValue) ((ObjectList2) ((KeyValue) inputsList.get (i)).value).get (streamIndex)).key).time_base ();

            AVRational otb = ((AVStream) ((KeyValue) ((ObjectList2) ((KeyValue) inputsList.get (i)).value).get (streamIndex)).value).time_base ();

            pkt.stream_index (((AVStream) ((KeyValue) ((ObjectList2) ((KeyValue) inputsList.get (i)).value).get (streamIndex)).value).index ());
            
            // position is the sum of the durations of the earlier inputs. For the first input it
            // is 0, so its timestamps are unchanged.
            offsetPacket (pkt, tb, position);

            avcodec.av_packet_rescale_ts (pkt, tb, otb);
            
            pkt.pos (-1); // set to unknown position
            
            errorCode = avformat.av_write_frame (oc, pkt);

            if (errorCode < 0) {
              return -144;
            }
          }
          
          avcodec.av_packet_unref (pkt);
        }

        // The pause flag is checked only between inputs, not between packets.
        while (paused  &&  running) {
          Thread.sleep (200L);
        }
      }
      
      position = totalDuration;
      
      // flush the output
      {
        avformat.av_write_frame (oc, null);
        
        avformat.av_write_trailer (oc);
      }
    }
    finally {
      
      avcodec.av_packet_free (pkt);

      if ((ofmt.flags () & avformat.AVFMT_NOFILE) == 0)
        avformat.avio_close (oc.pb ());


      for (int i = 0, imax = inputsList.size (); i < imax; ++i) {
        
        for (int j = 0, jmax = ((ObjectList2) ((KeyValue) inputsList.get (i)).value).size (); j < jmax; ++j) {
          
          // The same output stream appears once per input. Clearing its metadata after the first
          // free means later passes see null and skip it.
          if (((AVStream) ((KeyValue) ((ObjectList2) ((KeyValue) inputsList.get (i)).value).get (j)).value).metadata () != null) {
            
            AVDictionary m = ((AVStream) ((KeyValue) ((ObjectList2) ((KeyValue) inputsList.get (i)).value).get (j)).value).metadata ();
            
            avutil.av_dict_free (m);
            
            ((AVStream) ((KeyValue) ((ObjectList2) ((KeyValue) inputsList.get (i)).value).get (j)).value).metadata (null);
          }
        }
        
        avformat.avformat_close_input ((AVFormatContext) ((KeyValue) inputsList.get (i)).key);
      }

      avformat.avformat_free_context (oc);
      inputsList.clear();
    }
    return 0;
  }
}
