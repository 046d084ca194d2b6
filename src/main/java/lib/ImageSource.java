/*
 * Declares sample reads by filter key and channel or format, a region read, readiness and
 * iteration.
 */
package lib;

public interface ImageSource
{
  byte sampleAt(FilterKey key,int ChannelNum);


  byte sampleAtPoint(
      FilterKey key,StreamFormat format
    );


  AudioSink sampleRegion(
      FilterKey key,StreamFormat format,
      boolean loop,double seconds,int offset
    );


  boolean isReady();

  Iterable getSamples();
}
