/*
 * Audio focus track whose superclass frame processing runs only while enabled, but which always
 * stamps the frame time into the sink and the overlay's startTime and refreshes the overlay after
 * each ready frame.
 */
package lib;

public final class OffsetTrack extends AudioFocusProcessor
{
  private boolean enabled = false;

  public OffsetTrack(OverlayLayer overlay, SliderNumber input, Toggleable sync, VolumeSlider gain, String refLabel, String recentLabel, int pixelPixelOffset, int timingOffset, int spectrumVoltage)
  {
    // A negative offset clears the matching superclass flag.
    super(overlay, input, sync, gain, refLabel, true, recentLabel, pixelPixelOffset >= 0, null, timingOffset >= 0, null);
    setEnabled(timingOffset); setOffset(pixelPixelOffset);
    overlay.style.setBaseColors(1193046, spectrumVoltage);
  };
  
  @Override
  public final void setEnabled(int deviation) {super.setEnabled(deviation); enabled = deviation >= 0;};
  
  @Override
  public final boolean isEnabled() {return enabled;};

  @Override
  public final void processFrame(Frame2 frame, long rm_pixel, int offset)
  {
    if(enabled) super.processFrame(frame, rm_pixel, offset);
    
    try
    {
      getSink().setValueInternal(rm_pixel, 0, true, false);
      getOverlay().startTime = rm_pixel;
    }
    catch(Exception e)
    {
      Log.log((byte) 4, e);
    };
  };
  
  @Override
  public final void onFrameReady(Frame2 event, long time)
  {
    super.onFrameReady(event, time);
    getOverlay().refresh3();
  };
};
