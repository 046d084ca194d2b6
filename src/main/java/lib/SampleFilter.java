/*
 * Feeds decoded audio frames into a shared AsyncRenderBuffer in fixed-size chunks, one chunk per
 * time step. attachCache must run before processFrame, because it sizes two per-channel float
 * buffers to the cache's chunk length. processFrame fills the current buffer, submits each full
 * one through fillSamples, then swaps buffers and advances the time. Unsubmitted samples carry
 * into the next frame through sampleOffset, which seekTo resets. onFrame, isReady and close update
 * this filter's index in cache.flags under that map's lock; isReady and close also notify waiters.
 */
package lib;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SampleFilter extends FilterBase {

  public final int index;

  public SampleFilter(String name, int index) {
    super(name, false, null, false, null);
    this.index = index;
  }

  public final void configure(String filterName, int channelCount) {
    this.setCodec(filterName);
    this.setMaxFrames(channelCount);
    this.enableBuffering();
  }

  public final void setup(int sampleSize, int primeBuffers, int sampleRate) {
    enableLooping();
    this.setFilter((String) null);
    setLimit(sampleSize);
    seekToFrame(primeBuffers);
    source.setSampleRate(sampleRate);
  }
  
  private float[][] currentBuffer;
  private float[][] bufferA;
  private float[][] bufferB;
  private AsyncRenderBuffer cache;
  private IntList window;
  private long offset = 0;
  
  public final void attachCache(AsyncRenderBuffer cache, int sampleRate) {
    this.cache = cache;
    // The last argument is the per-sample period, for example 1/44100, or about 2.27e-5 seconds.
    window = AsyncRenderBuffer.createMatrix(this.getFrameCount(), cache.samples.length, 1f/sampleRate);
    ProgressTracker.clearNested(window);
    
    bufferA = new float[getFrameCount()][];
    bufferB = new float[bufferA.length][];
    // Each channel's buffer length matches cache.samples[0].length, so maxSamples in processFrame
    // equals the cache's chunk size.
    for (int ch = bufferA.length - 1; ch >= 0; ch--) {
      bufferA[ch] = new float[cache.samples[0].length];
      bufferB[ch] = new float[bufferA[ch].length];
    }
    currentBuffer = bufferA;
  }
  
  public final void setOffset(long millis) {
    offset = millis;
  }
  
  protected final long getOffset() {
    return offset;
  }
  
  private int sampleOffset = 0;
  
  @Override
  public void seekTo(long microseconds) {
    sampleOffset = 0;
    // offset is in milliseconds, so it is scaled to microseconds: with offset 250, a seek to
    // 100000 becomes -150000 and clamps to 0.
    microseconds -= offset * 1000L;
    if(microseconds >= 0)
      super.seekTo(microseconds);
    else
      super.seekTo(0L);
  }
  
  protected void onSamples(long millis, float[][] samples, int size) {
    // size is how many samples already sit at the start of currentBuffer; the next processFrame
    // appends after them.
    this.sampleOffset = size;
  }
  
  /**
   * No audio processor is created; samples go to the shared cache instead.
   */
  @Override
  public final AudioSink createProcessor(StreamFormat format, FilterKey options) {
    return null;
  }
  
  @Override
  public final void throttle(Frame2 frame, long millis, boolean video, boolean sync, long startTime) {
    
  }
  
  @Override
  public void onFrame(Frame2 frame) {
    if (frame.timestamp < 0)
      frame.timestamp = 0;

    if (cache != null) {
      synchronized(cache.flags) {
        // 0x00 marks this index as busy with a new frame.
        cache.flags.put(index, (byte) 0x00);
      }
    }
    super.onFrame(frame);
  }
  
  @Override
  public boolean isReady(Canvas2 cap) {
    if (cache != null) {
      synchronized(cache.flags) {
        // 0xFF marks this index as ready, and waiters on the map are woken.
        cache.flags.put(index, (byte)0xFF);
        cache.flags.notifyAll();
      }
    }
    return super.isReady(cap);
  }
  
  @Override
  public void close() {
    if (this.cache != null) {
      synchronized(cache.flags) {
        cache.flags.remove(Integer.valueOf(index));
        cache.flags.notifyAll();
      }
    }
    super.close();
  }
  
  protected long adjustTime(long millis, long offset) {
    return millis + offset;
  }
  
  protected boolean fillSamples(AsyncRenderBuffer cache, int index, long time, float[][] buffers) {
    return cache.tryRender(index, time, buffers, window);
  }
  
  private void swapBuffers() {
    if (currentBuffer == bufferA)
      currentBuffer = bufferB;
    else
      currentBuffer = bufferA;
  }
  
  @Override
  public void processFrame(Frame2 frame, long millis, int bufferSize) {
    // When no sync is required, the frame's buffers are left unread.
    if(!this.isSyncRequired())
      return;
    int channels = frame.channels;

    Buffer[] src = frame.buffers;
    long time = millis;
    
    final int maxSamples = currentBuffer[0].length;
    time = adjustTime(time, offset);
    
    int srcLen = src[0].remaining();
    int i = 0;
    
    // With maxSamples 1024 and sampleOffset 1000, a 20-sample frame is only appended. A 30-sample
    // frame first tops up the buffer with 24 samples, leaving i at 24. An exact fit also takes the
    // flush path.
    if (sampleOffset > 0) {
      if (maxSamples - sampleOffset > srcLen) {
        for(int a = 0; a < channels; a++)
          ((FloatBuffer)src[a]).get(this.currentBuffer[a], sampleOffset, srcLen);
        sampleOffset += srcLen;
        return;
      }
      int remain = i = maxSamples - sampleOffset;
     
      for(int a = 0; a < channels; a++)
        ((FloatBuffer)src[a]).get(this.currentBuffer[a], sampleOffset, remain);
      
      if (isCancelled())
        return;
      
      // fillSamples is retried while it returns true, with cancellation checked on each pass.
      while(fillSamples(cache, this.index, time, currentBuffer)) {
        if (isCancelled())
          return;
      }
      
      swapBuffers();
      time++;
    }

    // The loop submits whole chunks while more than maxSamples remain. With 3000 samples and
    // maxSamples 1024, it sends chunks at 0 and 1024 and keeps 952 for carry-over.
    for(int remain; (remain = srcLen - i) > maxSamples; i += maxSamples, time++) {

      for(int a = 0; a < channels; a++)
        ((FloatBuffer)src[a]).get(this.currentBuffer[a], 0, maxSamples);
      
      if (isCancelled())
        return;
      
      while(fillSamples(cache, this.index, time, currentBuffer)) {
        if (isCancelled())
          return;
      }
      
      swapBuffers();
    }

    int remain = srcLen - i;
    for(int a = 0; a < channels; a++)
      ((FloatBuffer)src[a]).get(this.currentBuffer[a], 0, remain);

    // The leftover count becomes sampleOffset for the next frame.
    onSamples(time, currentBuffer, remain);
  }
}
