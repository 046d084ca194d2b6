package lib;

/**
 * Supplies the codecs it can encode or decode.
 */
public interface CodecHost {
  /**
   * Adds the codecs to a group map (group key to KeyValue(group name, ObjectList of QuadEntry(codec name, description, enabled, options))).
   *
   * @param forEncoder encoders, else decoders
   * @param mediaType  0 video, 1 audio
   * @param out        the group map, pre-filled from the settings
   */
  void fillCodecs(boolean forEncoder, int mediaType, IntList out);
}
