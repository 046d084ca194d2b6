/*
 * Represents a timeline clip that adds a track index, flags, a label, a tag, column and row counts
 * and one long value to what Layer holds. The reader constructor and writeTo handle these fields
 * in the same order, after the superclass data. On the first bounds change a low-priority daemon
 * thread fills a picture with waveform frames and calls back through onEvent, which draws them and
 * marks the clip dirty. Player commands arrive through accumulate, which creates the Player on
 * first need and keeps it until a stop command drops it.
 */
package lib;

import java.io.File;

public class Clip extends Layer implements EventHandler {

	public final int index2, columns, rows;

	private int             flags;
	public String           label;
	String                  tag;

	private PictureLoader renderer;
	private long                   duration;
	private Player                        player;

	/**
	 * The duration argument goes to the superclass, while the seek argument is what this class
	 * keeps in its own long field.
	 */
	public Clip(final int i, final int flags, final String label, final String tag, final long duration, final File file, final int width, final int type, final ObjectList2 _null, final int columns, final int rows, final long seek) {
		super(file, width, type, _null, duration);
		this.index2 = i;
		this.flags = flags;
		this.label = label;
		this.tag = tag;
		this.columns = columns;
		this.rows = rows;
		this.duration = seek;
	}

	/**
	 * Reads in exactly the order writeTo writes, after the superclass part, so changing either
	 * side alone breaks stored data.
	 */
	protected Clip(final ValueReader reader, final IntList map, final String trackTag, final File file) {
		super(reader, map, trackTag, file);
		this.index2 = reader.readInt();
		this.flags = reader.readInt();
		this.label = reader.readString(-1);
		this.tag = reader.readString(-1);
		this.columns = reader.readInt();
		this.rows = reader.readInt();
		this.duration = reader.readLong();
	}

	@Override
	public void writeTo(final ValueWriter out) {
		super.writeTo(out);
		out.writeInt(this.index2);
		out.writeInt(this.flags);
		out.writeString(this.label);
		out.writeString(this.tag);
		out.writeInt(this.columns);
		out.writeInt(this.rows);
		out.writeLong(this.duration);
	}

	final void setValues(final int flags, final String label, final String tag) {
		this.flags = flags;
		this.label = label;
		this.tag = tag;
	}

	/**
	 * A subclass returning false never gets a renderer, so no waveform is built or painted for it.
	 */
	protected boolean isUnbounded() {
		return true;
	}

	/**
	 * Runs on the converter thread through onEvent and is synchronized so that frame draws on one
	 * clip never overlap; the canvas is flushed before the clip is marked dirty.
	 */
	private synchronized void renderFrame(final WaveformAnalyzer fa, final PictureLoader pl) {
		final short[][][] data = fa.getFrames();
		final Canvas buffer = pl.getCanvas();
		WaveformAnalyzer.drawFrames(data, buffer, pl.getHeight(), this.style.colorNormalBackground, this.style.colorNormal);
		buffer.flush2();

		this.markDirtyFrom(this);
	}

	@Override
	public final void onBoundsChanged(final int x, final int y, final int width, final int height) {
		// Runs at most once, because the renderer is set before the converter starts; a failed
		// start leaves an empty renderer and is not retried. The picture takes the root window's
		// width, not this clip's.
		if ((this.renderer == null) && this.isUnbounded()) {
			this.renderer = PictureLoader.create(ViewHelper.getRootWindow(this).getWidth(), this.paddedBounds.height, 256, true);
			final int pad = WaveformAnalyzer.toOddIndex(1);
			final int width2 = this.renderer.getWidth() - pad - 1;
			try {
				// Passing this clip as the handler routes converter output back through onEvent,
				// with the renderer as the third argument.
				final WaveformAnalyzer converter = new DiskCache(this.getContext(), this.getDispatcher().fileOps.projectFile, this.getFile().getAbsolutePath(), width2, this, Integer.MAX_VALUE, this.renderer);
				converter.seekToFrame(1);
				converter.setLimit(this.index2);
				converter.prepare();

				final Thread t = new Thread(converter, converter.getClass().getSimpleName());
				t.setDaemon(true);
				Concurrency.setThreadPriority(t, Thread.MIN_PRIORITY);
				t.start();
			}
			catch (final Exception e) {
				Log.log((byte) 4, e);
			}
		}

		super.onBoundsChanged(x, y, width, height);
	}

	@Override
	public void paintContent(final Canvas buffer) {
		final PictureLoader pl = this.renderer;
		if (pl != null) {
			ImageTiler.paintFit(pl, 3, buffer, 1, this.paddedBounds.width, this.paddedBounds.height);
		}
		super.paintContent(buffer);
	}

	private ActionDispatcher getDispatcher() {
		return this.container.trackView.host.dispatcher;
	}

	protected Player createPlayer(final PlayerView view, final String trackTag) {
		final AudioTrack svc = new AudioTrack(view.createLayout(), view.root.getMarkerBar(), view.createMarkerBar(), this.getDispatcher().session.getWorkspace().getEditorPane().getTimeline(), trackTag, this.getFile().getAbsolutePath(), this.label);
		svc.setTrackIndex(this.index2);
		view.root.getLayout().getFirstView().load(svc, this.getFile(), this.index2);
		return svc;
	}

	/**
	 * The track tag is read from the audio list only when the player is first created.
	 */
	final Player getOrCreatePlayer(final PlayerView view) {
		if (this.player == null) {
			this.player = this.createPlayer(view, this.getDispatcher().session.getWorkspace().getStatusPanel().getAudioList().describe());
		}
		return this.player;
	}

	protected final Player getPlayer() {
		return this.player;
	}

	/**
	 * Maps type code 97 to 1 and 118 to 0 and throws for any other code. The player comes from the
	 * given clip if it is non-null, otherwise from this one, and it must already exist because its
	 * source is read directly.
	 */
	public final void applyTo(final ValueAttribute caption, final Clip track, final boolean updateLabel, final boolean selectValue) {
		final int track2;
		switch (this.getTypeCode()) {
		case 97:
			track2 = 1;
			break;
		case 118:
			track2 = 0;
			break;
		default:
			throw new IllegalArgumentException(String.valueOf(this.getTypeCode()));
		}

		AppSupport.buildCodecMenu(((track != null) ? track : this).player.source, updateLabel, track2, caption, this.getContext(), selectValue);
	}

	@Override
	public final void accumulate(final int command, final PlayerView view, final Button timeline) {
		switch (command) {
		case Integer.MIN_VALUE:
			if (this.player != null) {
				this.player.stop(true);
				this.player = null;
			}
			break;
		// The old player is dropped first so that getOrCreatePlayer builds a new one. The speed
		// control, found among the view's children by id 313, is reapplied through this same
		// switch before the player is prepared at position zero.
		case -34: {
			if (this.player != null) {
				this.player.stop(true);
				this.player = null;
				view.createMarkerBar().setSecondary(false, false);
			}

			final OverlayLayer d = view.createLayout();
			d.scaleType = 2;
			d.opacity = 1;

			this.accumulate(313, view, (ValueAttribute) view.getChild(FontLoader.indexOfChild(view, Integer.valueOf(313))));

			final Player player = this.getOrCreatePlayer(view);
			player.reset();
			player.prepare();
			player.moveBy(0);

			// With exclusive audio focus and sound on, the new player starts paused.
			if (AudioFocusProcessor.isExclusiveFocus() && view.isAudioOn()) {
				player.setPaused(true);
			}
			break;
		}
		case -35:
		case -33: {
			if (this.player != null) {
				this.player.stop(true);
				this.player = null;
				view.createLayout().setSource(null);
				view.createMarkerBar().setSecondary(false, false);
			}
			break;
		}
		// Steps forward one unit and starts a WaitThread on the hold button with direction 1; case
		// 303 does the same with -1.
		case 305:
			view.createMarkerBar().setSecondary(false, false);
			this.getOrCreatePlayer(view).moveBy(1);
			new WaitThread(this, (HoldSeekButton) timeline, 1).start();
			break;
		case 303:
			view.createMarkerBar().setSecondary(false, false);
			this.getOrCreatePlayer(view).moveBy(-1);
			new WaitThread(this, (HoldSeekButton) timeline, -1).start();
			break;
		case 304:
			if (((Toggleable) timeline).isEnabled()) {
				this.getOrCreatePlayer(view).play();
			}
			else {
				this.getOrCreatePlayer(view).reset();
			}
			break;
		// The export pages depend on the type code: 118 gets six providers, while 97 and 115 get
		// the last three of those.
		case 308: {
			final ActionDispatcher project = this.getDispatcher();
			final Layer track = this;
			final Button exclude = timeline;

			final ObjectList2 providers;
			switch (track.getTypeCode()) {
			case 118: {
				providers = new ObjectList();
				providers.add(new ExportSupport());
				providers.add(new GifExportStep());
				providers.add(new SpectrogramPage());
				providers.add(new TextExporter());
				providers.add(new EncoderSettings());
				providers.add(new AudioStreamPage());
				break;
			}
			case 97:
			case 115: {
				providers = new ObjectList();
				providers.add(new TextExporter());
				providers.add(new EncoderSettings());
				providers.add(new AudioStreamPage());
				break;
			}
			default:
				throw new UnsupportedOperationException(String.valueOf(track.getTypeCode()));
			}

			PanelBuilder.buildPanel(exclude, track, project, providers);
			break;
		}
		case -36: {
			final ScaleNumber ok = (ScaleNumber) timeline;
			this.getOrCreatePlayer(view).setVolume(ok.current);
			break;
		}
		case 313:
			this.getOrCreatePlayer(view).setSpeed(((Float) ((ValueAttribute) timeline).getCurrentValue()).floatValue());
			break;
		case 301:
			this.getOrCreatePlayer(view).setVolume(view.root.getMarkerBar().current);
			break;
		// Pauses while the toggle is on; under exclusive focus, a pause also clears the secondary
		// state of the first panel's player view.
		case 318:
			this.getOrCreatePlayer(view).setPaused(((Toggleable) timeline).isEnabled());
			if (AudioFocusProcessor.isExclusiveFocus() && ((Toggleable) timeline).isEnabled()) {
				this.getDispatcher().session.getWorkspace().getPanelOne().scrollBar.getPlayerView().getLayout().setSecondary(false, false);
			}
			break;
		default:
			throw new UnsupportedOperationException(String.valueOf(command));
		}
	}

	@Override
	public int getTypeCode() {
		return 97;
	}

	@Override
	public final boolean isHidden() {
		return true;
	}

	@Override
	public final boolean isFixed() {
		return true;
	}

	@Override
	public final boolean isVisible() {
		return true;
	}

	public final int getFlags2() {
		return this.flags;
	}

	@Override
	public final void onEvent(final int type, final Object eventData, final Object pl) {
		this.renderFrame((WaveformAnalyzer) eventData, (PictureLoader) pl);
	}
}
