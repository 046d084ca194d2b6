package lib;

import java.io.File;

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

  @Override
  public final int getLength() {
    if (!((MediaPlayer) getPlayer()).running) {
      throw new UnsupportedOperationException();

    } else {
        return getPlayer().source.getLength();
    }
  }

  @Override
  protected final MediaTrack createPlayer(PlayerView ctx, String path) {
    int audioIndex = ScaledClip.indexOf(this, 97);
    int videoIndex = -1;
    if (audioIndex < 0) {
      videoIndex = ScaledClip.indexOf(this, 118);
    }

    VideoTrack videoPlayer;
    (videoPlayer = new VideoTrack(ctx.createLayout(), ctx
        .root.getMarkerBar(), ctx.createMarkerBar(),
            container.owner.owner.owner.owner.createMarkerBar()
            .getMarkerBar().getFullViewButton(), path,
               this.getFile().getAbsolutePath(), videoIndex,audioIndex,

                container.owner.owner.owner.buffer.bufferSize)).setIndex(this.index2);
    return videoPlayer;
  }
}
