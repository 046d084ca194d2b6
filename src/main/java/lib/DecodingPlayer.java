/*
 * Caches each frame read through readFrame and, when updateOverlay is called, turns the cached
 * frame into reusable outputs: a lazily created texture, owned copies of the audio buffers, and
 * subtitle data as an overlay picture or UTF-8 text. updateOverlay reads the frame without a null
 * check, so it needs a non-null frame from an earlier read.
 */
package lib;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.charset.Charset;

public final class DecodingPlayer extends FramePlayer {

  public DecodingPlayer(String uri, boolean looping, boolean drm) {
    super(uri, looping, null, drm, null, (byte) 0);
  }
  
  public PictureLoader texture;
  private FloatBuffer[] floatBuffers;
  private PictureLoader overlay;
  public String text;
  public long timestamp = 0;
  public long frameTime = 0;
  public Frame2 frame;
  public int frameType;
  private final Charset charset = Charset.forName("UTF-8");
  private int[] indices;
  public boolean dirty = false;
  
  @Override
  public final Frame2 readFrame(Canvas2 cap, boolean processAudio, boolean processVideo, boolean sync, boolean throttle, boolean peek) {
    // Any read, including a null result, replaces the cache, so hasNoFrame reflects only the
    // latest call.
    return frame = super.readFrame(cap, processAudio, processVideo, sync, throttle, peek);
  }
  
  public final boolean hasNoFrame() {
    return frame == null;
  }
  
  private static void copyBuffers(Buffer[] buffers, FloatBuffer[] floatBuffers) {
    int i;
    // Size is judged by the first buffer alone: destinations of 1024 floats and a first source
    // limit of 2048 reallocate every destination to its own source's limit.
    if (floatBuffers[0].capacity() < buffers[0].limit()) {
      i = buffers.length;
      while(--i >= 0) {
        floatBuffers[i] = FloatBuffer.allocate(buffers[i].limit());
      }
    }
    
    i = buffers.length;
    while(--i >= 0) {
      // put advances the source, so it is rewound for later readers; flip makes the copy readable
      // from 0 up to the copied count.
      floatBuffers[i].clear().put((FloatBuffer)buffers[i]);
      buffers[i].position(0);
      floatBuffers[i].flip();
    }
  }
  
  @Override
  public final void close() {
    super.close();
    
    if (texture != null)
      texture.flush();
    if (overlay != null)
      overlay.flush();
  }
  
  public final void updateOverlay(boolean video, int video_storage, boolean audio) {
    frameTime = frame.timestamp;
    dirty = false;

    if (frame.image != null && video) {
      if (this.texture == null)
        this.texture = PictureLoader.create(frame.width, frame.height, video_storage, true);
      
      // The index array returned by applyFrame is kept and handed back on the next call.
      indices = Bytes.applyFrame(frame, texture, indices);
    }
    
    if (frame.buffers != null && audio) {
      if (this.floatBuffers == null) {
        floatBuffers = new FloatBuffer[this.frame.buffers.length];
        int i = this.floatBuffers.length;
        while(--i >= 0) {
          floatBuffers[i] = FloatBuffer.allocate(frame.buffers[i].limit());
        }
      }
      DecodingPlayer.copyBuffers(frame.buffers, floatBuffers);
    }
    
    if (frame.subtitleData != null) {
      frameType = source.getStride();
      timestamp = source.getPosition();
      
      // Stride 1 means picture subtitles: position 0 drops an existing overlay, and a nonzero
      // position creates and fills an overlay only if none exists yet.
      if (frameType == 1) {
        if (timestamp == 0L) {
          if (overlay != null) {
            overlay.flush();
            overlay = null;
            return;
          }
        }
        else if (overlay == null) {
          if (this.buffering) {
            overlay = PictureLoader.create(getWidth(), getHeight(), 256, true);
          }
          else {
            overlay = PictureLoader.create(source.getCapacity(), source.getPadding(), 0, true);
          }
          source.decodeInto(frame.subtitleData, frame.extra, overlay);
          return;
        }
      }
      else {
        // Decodes the whole backing array, not just the bytes from position to limit.
        text = new String(frame.subtitleData.array(), charset);
      }
    }
  }
}
