/*
 * Feeds decoded audio to an optional handler. Each frame first goes through the superclass, then
 * the sink gets the frame's time value. When a handler is set and the frame carries an FFmpeg
 * AVFrame, the sample planes are wrapped as typed NIO buffers and passed on with the sample format
 * and time. The format and size fields are recomputed on every frame.
 */
package lib;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import lombok.SneakyThrows;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;

public class AudioTrack extends AudioFocusProcessor
{
  /**
   * Optional; while null, frames still update the sink but no samples are delivered.
   */
  public EventHandler handler;
  private int sampleFormat = -1;
  private int channels, bufferSize, sampleCount;

  public AudioTrack(OverlayLayer overlay, ScaleNumber input, FileToggleWidget sync, VolumeSlider gain, String refLabel, String recentLabel, String download)
  {
    super(overlay, input, sync, gain, refLabel, false, recentLabel, false, null, true, download);
  };
  
  @Override
  final public boolean isReady(Canvas2 source)
  {
    // Signals the handler with format 0, no buffers and time 0 on every readiness check.
    if(handler != null) handler.onEvent(0, null, 0L);
    
    return super.isReady(source);
  };
  
  @Override
  @SneakyThrows
  public final void processFrame(Frame2 in, long rm_pixel, int offset)
  {
    super.processFrame(in, rm_pixel, offset);
    
    try
    {
      getSink().setValueInternal(rm_pixel, 0, true, false);
      if(handler == null) return;
      
      AVFrame frame = (AVFrame)in.extra;
      // the samples the resampler still held at the end come without a decoded frame
      if(frame == null || frame.isNull()) return;
      // the sample count can change from frame to frame
      {
        sampleFormat = frame.format();
        // Planar formats keep one channel per plane; packed formats interleave all channels in
        // plane 0, so only one buffer is built.
        channels = avutil.av_sample_fmt_is_planar(sampleFormat) != 0 ? frame.ch_layout().nb_channels() : 1;
        // Bytes per plane: S16P stereo with 1024 samples gives 4096 total / 2 = 2048, packed S16
        // stereo gives 4096 / 1 = 4096.
        bufferSize = avutil.av_samples_get_buffer_size((IntPointer) null, frame.ch_layout().nb_channels(), frame.nb_samples(), sampleFormat, 1) / channels;
        // Values per buffer: 2048 / 2 = 1024 for the planar case, 4096 / 2 = 2048 interleaved
        // values for the packed one.
        sampleCount = bufferSize / avutil.av_get_bytes_per_sample(sampleFormat);
      };
      
      Buffer[] buffers = new Buffer[channels];
      for(int i = buffers.length; --i >= 0;)
      {
        BytePointer data = frame.data(i);
        // Sets the capacity so asBuffer spans exactly one plane.
        data.capacity(bufferSize);
        ByteBuffer buffer = data.asBuffer();
        
        switch(sampleFormat)
        {
          case avutil.AV_SAMPLE_FMT_U8:
          case avutil.AV_SAMPLE_FMT_U8P:
            buffers[i] = buffer;
            break;
          
          case avutil.AV_SAMPLE_FMT_S16:
          case avutil.AV_SAMPLE_FMT_S16P:
            buffers[i] = buffer.asShortBuffer();
            break;
          
          case avutil.AV_SAMPLE_FMT_S32:
          case avutil.AV_SAMPLE_FMT_S32P:
            buffers[i] = buffer.asIntBuffer();
            break;
          
          case avutil.AV_SAMPLE_FMT_FLT:
          case avutil.AV_SAMPLE_FMT_FLTP:
            buffers[i] = buffer.asFloatBuffer();
            break;
          
          case avutil.AV_SAMPLE_FMT_DBL:
          case avutil.AV_SAMPLE_FMT_DBLP:
            buffers[i] = buffer.asDoubleBuffer();
            break;
            
          default:
            assert(false);
        };
        buffers[i].position(0).limit(sampleCount);
      };
      
      handler.onEvent(sampleFormat, buffers, rm_pixel);
    }
    catch(RuntimeException e)
    {
      // Unchecked exceptions propagate; checked ones are logged at level 4 and the frame's samples
      // are skipped.
      throw e;
    }
    catch(Exception e)
    {
      Log.log((byte) 4, e);
    };
  };
};
