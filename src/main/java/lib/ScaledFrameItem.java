/*
 * A clip item with type code 115 whose isUnbounded returns false. getFormat sorts the stream codec
 * id from getFlags2 into ASS, bitmap or text subtitles. getLength needs a running MediaPlayer.
 * createPlayer builds an OffsetTrack from the view, the timeline, the file path and the two
 * indices found by ScaledClip.indexOf.
 */
package lib;

import java.io.File;

import org.bytedeco.ffmpeg.avcodec.AVCodecDescriptor;
import org.bytedeco.ffmpeg.global.avcodec;

public final class ScaledFrameItem extends Clip {

  public ScaledFrameItem(int playerIndex, int startPosition, String id, String name, long duration,
      File file, int startOffset, int width, ObjectList2 stack) {
    super(playerIndex, startPosition, id, name, duration, file, startOffset, width,stack,0,0,0L);
  }

  protected ScaledFrameItem(ValueReader reader, IntList stack, String path, File file) {
    super(reader, stack, path, file);
  }

  @Override
  protected final boolean isUnbounded() {
    return false;
  }

  @Override
  public final int getTypeCode() {
    return 115;
  }

  /** SUBTITLE_BITMAP, SUBTITLE_TEXT or SUBTITLE_ASS (3), from the codec of the stream */
  public final int getFormat() {
    int codecId = getFlags2();
    // SSA and ASS ids both count as ASS. Other ids are looked up in the FFmpeg descriptor table:
    // one flagged AV_CODEC_PROP_BITMAP_SUB is bitmap, and an unknown id or any other codec falls
    // back to text.
    if (codecId == avcodec.AV_CODEC_ID_ASS || codecId == avcodec.AV_CODEC_ID_SSA)
      return avcodec.SUBTITLE_ASS;
    AVCodecDescriptor codec = avcodec.avcodec_descriptor_get(codecId);
    if (codec != null && (codec.props() & avcodec.AV_CODEC_PROP_BITMAP_SUB) != 0)
      return avcodec.SUBTITLE_BITMAP;
    return avcodec.SUBTITLE_TEXT;
  }

  public final int getLength() {
    // Throws unless the player is running; otherwise returns the source's conversion of 1000, cast
    // to int.
    if (!((MediaPlayer) getPlayer()).running) {
      throw new UnsupportedOperationException();

    } else {
        return (int) getPlayer().source.convertTime(1000L);
    }
  }

  @Override
  protected final Player createPlayer(PlayerView ctx, String path) {
    int audioIndex = ScaledClip.indexOf(this, 97);
    // Only one index is filled: when a type 97 item is found, videoIndex stays -1 and type 118 is
    // never searched.
    int videoIndex = -1;
    if (audioIndex < 0) {
      videoIndex = ScaledClip.indexOf(this, 118);
    }

    OffsetTrack videoPlayer;
    (videoPlayer = new OffsetTrack(ctx.createLayout(), ctx
        .root.getMarkerBar(), ctx.createMarkerBar(),
            this.container.trackView.host.dispatcher.session.getWorkspace().getEditorPane().getTimeline(), path,
               this.getFile().getAbsolutePath(), videoIndex,audioIndex,

                container.trackView.host.dispatcher.fileOps.backgroundColor)).setMode(this.index2);
    return videoPlayer;
  }
}
