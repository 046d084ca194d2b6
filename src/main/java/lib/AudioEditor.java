/*
 * Shows one row per channel of an audio stream, each with a number label, a waveform image and a
 * level meter, under a vertical playback cursor. load probes the file for channel count and sample
 * format, builds the rows, sizes the meters to the format and installs a SampleSink that feeds
 * live levels back through updateView and recordLevel. rebuildBuffers gives each row an off-screen
 * image and starts a DiskCache worker thread, whose onEvent callbacks draw each channel's waveform
 * into those images. viewStart and viewEnd are shared with the sink and paintContent and are
 * written under this object's lock.
 */
package lib;

import java.io.File;

import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;

public final class AudioEditor extends FocusContainer implements EventHandler {
  /**
   * One image per row, at the same index; this same array goes to the waveform loader and comes
   * back as onEvent's data.
   */
  private PictureLoader[] buffers;
  public short[] samples;
  private WaveformAnalyzer waveLoader;
  private File sourceFile;
  private int streamIndex;
  /**
   * Cursor x and line height, MIN_VALUE until first set; written under the lock by updateView and
   * SampleSink.
   */
  volatile int viewStart = Integer.MIN_VALUE;
  volatile int viewEnd = Integer.MIN_VALUE;
  private volatile int drawStart = viewStart;
  private volatile int drawEnd = viewEnd;

  public AudioEditor() {
    setCaption("AudioEditor");
    layout = new AlignRule((byte)16);
  }

  public static boolean isWaveResizeEnabled() {
    return (Boolean) ConfigStore.getOrDefault("app", "audio_editor_wave_resize", Boolean.FALSE);
  }

  /**
   * Every image takes the size of row 0's track; nothing happens before rows exist.
   */
  public final synchronized void rebuildBuffers() {
    if (childCount() == 0) return;

    BaseWidget first = getChannelTrack(0);

    int width = first.paddedBounds.width,
        height = first.paddedBounds.height,
        count = childCount();

    try {
      AudioEditor self;
      // The old loader is stopped before the images it draws into are flushed or replaced.
      if ((self = this).waveLoader != null) {
        self.waveLoader.stop(true);
        self.waveLoader = null;
      }

      // At most two passes: with no images it creates a set and stops; with images of the same
      // size it keeps them; otherwise it flushes all of them and loops to create a new set.
      for (;;) {
        if (self.buffers == null) {
          self.buffers = new PictureLoader[count];
          int i = self.buffers.length;
          while (--i >= 0) self.buffers[i] = PictureLoader.create(width, height, 0, true);

          // Only a newly created set gets a resource string drawn at the top-left of its first
          // image.
          PictureLoader background = self.buffers[0];
          BaseWidget widget = self;
          Canvas canvas;
          (canvas = background.getCanvas()).attach(widget.style.getFont());
          canvas.setStyle(widget.style.colorNormalBackground);
          canvas.drawString(((WorkspaceView) widget.parent).getHost().
              window.source.resources.getString(1000006, null), 0, 0);
          canvas.flush2();
          break;
        }

        if (self.buffers[0].getWidth() == width && self.buffers[0].getHeight() == height) break;

        int i = self.buffers.length;
        while (--i >= 0) {
          self.buffers[i].flush();
          self.buffers[i] = null;
        }

        self.buffers = null;
      }

      // Fits the array to the row count: 4 images for 2 rows keeps images 0 and 1 and flushes 2
      // and 3, while 2 images for 4 rows creates images 2 and 3.
      assign: {
        if (self.buffers.length != count)
          if (self.buffers.length > count) {
            PictureLoader[] previous = self.buffers;
            self.buffers = new PictureLoader[count];
            System.arraycopy(previous, 0, self.buffers, 0, self.buffers.length);
            int i = self.buffers.length, len = previous.length;
            while (i < len) {
              previous[i].flush();
              previous[i] = null;
              i++;
            }
            // the remaining tracks keep the images they already show
            break assign;
          } else {
            PictureLoader[] previous = self.buffers;
            self.buffers = new PictureLoader[count];
            System.arraycopy(previous, 0, self.buffers, 0, previous.length);
            int i = previous.length, newLength = self.buffers.length;
            while (i < newLength) {
              self.buffers[i] = PictureLoader.create(width, height, 0, true);
              i++;
            }
          }

        int i = count;

        while (--i >= 0) self.getChannelTrack(i).setImage(self.buffers[i]);
      }

      count = childCount();
      width -= WaveformAnalyzer.toOddIndex(0) + 1;
      self.waveLoader = new DiskCache(((WorkspaceView) self.parent).getHost().
          window.source.resources, ((WorkspaceView) self.parent).getHost().
          window.source.fileOps.projectFile, self.sourceFile.getAbsolutePath(), width, self, -1, self.buffers);
      // The loader gets the row count, the stream index and the shared images before prepare, then
      // runs on a daemon thread and reports back through onEvent; any failure in this method is
      // logged.
      self.waveLoader.seekToFrame(count);
      self.waveLoader.setLimit(self.streamIndex);
      self.waveLoader.prepare();
      Thread worker;
      (worker = new Thread(self.waveLoader, self.waveLoader.getClass().getSimpleName())).setDaemon(true);
      worker.start();
    } catch (Exception ex) {Log.log((byte)6, this, ex);}
  }

  /**
   * Source and stream are stored first because rebuildBuffers reads them; the SampleSink is
   * installed only if probing and row building succeed.
   */
  public final void load(AudioTrack track, File file, int stream) {
    sourceFile = file;
    streamIndex = stream;
    ((WorkspaceView)parent).updateFocus(this);
    int channels = 0;

    try {
      FormatProbe probe;
      (probe = new FormatProbe()).open(sourceFile.getAbsolutePath());
      channels = probe.streamInfo(stream).ch_layout().nb_channels();
      int format = probe.getSampleFormat(stream);
      avformat.avformat_close_input(probe.context);
      removeAll();

      // Old rows are already removed, so zero channels leaves the editor empty and installs no
      // sink.
      if (channels == 0) return;

      // channels is positive here, so share is negative: 2 channels give share -50 and rowHeight
      // -10000 - 5000 = -15000.
      float share = -100f / channels;
      int rowHeight = share < 0 ? (int) (-10000 + share * 100) : (int) (-10000 - share * 100);

      for (int i = 0; i < channels; i++) {
        FocusContainer row;
        (row = new FocusContainer()).setPreferredSize(-100, rowHeight, true);
        row.layout = new AlignRule((byte)1);
        TextLabel label;
        (label = new TextLabel()).setAlignment(32);
        try {label.setTextAndRefresh(Integer.toString(i + 1), true, true);} catch (Exception ignored) {}
        row.add(label, -1);
        ImageViewer waveform = new ImageViewer();
        if (!isWaveResizeEnabled()) {
          waveform.opacity = 1;
          waveform.scaleType = 3;
        }
        waveform.setPreferredSize(-100, - 1, true);
        row.add(waveform, -1);
        VolumeSlider meter;
        (meter = new VolumeSlider(null)).setBarCount(1);
        meter.style.setBaseColors(1, 1193046);
        row.add(meter, -1);
        row.refresh();
        add(row, -1);

        // The maxima match SampleSink's scaling: 8-bit 0x7f, 16-bit 0x7fff, 32-bit ints and floats
        // 0x7fffffff, 64-bit ints and doubles Long.MAX_VALUE. Any other format throws after the
        // first row is already added; the catch logs it and no sink is installed.
        switch (format) {
          case avutil.AV_SAMPLE_FMT_U8: {
            meter.setMaxLevel(0X7f);
            break;
          }
          case avutil.AV_SAMPLE_FMT_S16: {
            meter.setMaxLevel(0X7fff);
            break;
          }
          case avutil.AV_SAMPLE_FMT_S32: {
            meter.setMaxLevel(0X7fffffff);
            break;
          }
          case avutil.AV_SAMPLE_FMT_FLT: {
            meter.setMaxLevel(0X7fffffff);
            break;
          }
          case avutil.AV_SAMPLE_FMT_DBL: {
            meter.setMaxLevel(0X7fffffffffffffffL);
            break;
          }
          case avutil.AV_SAMPLE_FMT_S64: {
            meter.setMaxLevel(0X7fffffffffffffffL);
            break;
          }
          case avutil.AV_SAMPLE_FMT_U8P: {
            meter.setMaxLevel(0X7f);
            break;
          }
          case avutil.AV_SAMPLE_FMT_S16P: {
            meter.setMaxLevel(0X7fff);
            break;
          }
          case avutil.AV_SAMPLE_FMT_S32P: {
            meter.setMaxLevel(0X7fffffff);
            break;
          }
          case avutil.AV_SAMPLE_FMT_FLTP: {
            meter.setMaxLevel(0X7fffffff);
            break;
          }
          case avutil.AV_SAMPLE_FMT_DBLP: {
            meter.setMaxLevel(0X7fffffffffffffffL);
            break;
          }
          case avutil.AV_SAMPLE_FMT_S64P: {
            meter.setMaxLevel(0X7fffffffffffffffL);
            break;
          }
          default:
            throw new IllegalArgumentException(String.valueOf(format));
        }
      }

      markDirtyFrom(this);
      // With resizing on, scrollToSelection rebuilds the images instead, as it also does on every
      // bounds change.
      if (!isWaveResizeEnabled()) rebuildBuffers();
      scrollToSelection();
    } catch (Exception ex) {Log.log((byte)4, ex); return;}

    track.handler = new SampleSink(this, channels);
  }

  @Override
  public final void paintContent(Canvas s) {
    super.paintContent(s);
    s.setStyle(style.colorNormalBackground);
    int previous = drawStart;
    // Both values are read under one lock, so the line never mixes two separate updates.
    synchronized (this) {drawStart = viewStart;drawEnd = viewEnd;}
    s.drawLine(drawStart, 0, drawStart, drawEnd);
    // clear the cursor line at its previous place
    if (previous != drawStart) repaintChild(this, new Rect(previous, 0, 1, drawEnd));
  }

  /**
   * Maps the marker bar fraction onto the first track: x 40, width 400 and fraction 0.25 give 140.
   * An unchanged position returns without a repaint.
   */
  final void updateView() {
    BaseWidget first = getChannelTrack(0);
    int position = first.paddedBounds.x + (int) (first.paddedBounds.width * ((WorkspaceView)parent)
        .getHost().getMarkerBar().getFraction());
    if (position == viewStart) return;

    synchronized (this) {
      viewStart = position;
      viewEnd = paddedBounds.height;
    }

    repaintChild(this, new Rect(viewStart, 0, 1, viewEnd));
  }

  /**
   * Row children are label, waveform and meter, so child 2 is the meter.
   */
  public final void recordLevel(long level, int channel) {
    ((VolumeSlider)((Container)getChild(channel)).getChild(2)).
        recordLevel(MathUtils.abs(level), 0);
  }

  private ImageViewer getChannelTrack(int channel) {return (ImageViewer)((Container)getChild(channel)).getChild(1);}

  /**
   * Aligns the marker bar with the waveform area: editor width 600, track x 40 and track width 500
   * give margins 40 and 60. A track with no width yet is skipped.
   */
  private void scrollToSelection() {
    if (childCount() == 0 || !super.enabled) return;

    if (isWaveResizeEnabled()) rebuildBuffers();

    BaseWidget first = getChannelTrack(0);
    int trackWidth = first.paddedBounds.width;
    if (trackWidth <= 0) return;

    BaseWidget pane = ((WorkspaceView)parent).getHost().getMarkerBar();
    int left = first.paddedBounds.x,
        right = (paddedBounds.width - left) - trackWidth;
    pane.style.setMargin(-1, -1, left, right, true);
    updateView();
  }

  @Override
  public final void onBoundsChanged(int x, int y, int width, int height) {
    super.onBoundsChanged(x, y, width, height);
    scrollToSelection();
  }

  @Override
  public final void onEvent(int event, Object source, Object data) {
    WaveformAnalyzer analyzer;
    PictureLoader[] images = (PictureLoader[])data;
    short[][][] frames;
    if ((frames = (analyzer = (WaveformAnalyzer)source).getFrames()).length == 0 || images[0] == null) return;

    int imageHeight, middle = (imageHeight = images[0].getHeight()) / 2;

    try {
      samples = analyzer.getPeaks();
      int length = frames.length;

      // Frame set i is drawn into image i, centred at half the image height, and then track i
      // refreshes. An IndexOutOfBoundsException, for example from more frames than images, stops
      // the drawing quietly.
      for (int i = 0; i < length; i++) {
        Canvas canvas;
        (canvas = images[i].getCanvas()).attach(style.getFont());
        canvas.setColor(1);
        WaveformAnalyzer
        .drawChannel(frames[i], i, 0, canvas, 0, imageHeight, middle, 0, style.borderColor, style.colorNormal);
        canvas.flush2();
        getChannelTrack(i).refresh3();
      }
    } catch (IndexOutOfBoundsException ignored) {}
  }
}
