/*
 * Pins the time returned by adjustTime to the timestamp of the latest samples once any have
 * arrived, and uses the base calculation before that and again after every seekTo.
 */
package lib;

public class SeekableSampleFilter extends SampleFilter {

  public SeekableSampleFilter(String name, int index) {
    super(name, index);
  }

  private long pinnedStart = -1;
  
  @Override
  protected final long adjustTime(long millis, long offset) {
    if (pinnedStart < 0)
      return super.adjustTime(millis, offset);
    return pinnedStart;
  }
  
  @Override
  protected final void onSamples(long millis, float[][] samples, int size) {
    pinnedStart = millis;
    super.onSamples(millis, samples, size);
  }
  
  @Override
  public final void seekTo(long microseconds) {
    pinnedStart = -1;
    super.seekTo(microseconds);
  }
}
