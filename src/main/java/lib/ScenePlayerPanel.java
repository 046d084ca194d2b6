package lib;

import java.util.Map;

/**
 * The "stack" view of the scene (timeline) player, {@link ToolbarPanel#createLayout()}: hosts the
 * {@link ScenePlayer} and composites the frames of its video and image layers, in layer order, over
 * the project background into the picture of its overlay.
 */
public final class ScenePlayerPanel extends WorkspaceView {

	/** layer index -> Record7(int[] bounds, PictureLoader picture, temp buffer, Boolean inactive, Integer blend, effects, layer) */
	public final SortedMap overlayTable = new FlexMap();
	/** the entries of layers that are out of the picture (ended, or hidden) */
	public final SortedMap keyTable = new FlexMap();

	private int frameWidth = 1920, frameHeight = 1080, background = 0xFF000000;
	private PictureLoader frame;

	public ScenePlayerPanel() {
		super((byte) 0);
		// the project's picture is scaled to fit, centred ({@link PlaceEffect} maps the overlay the same way)
		getOverlay().scaleType = 5;
	}

	/** The scene player around this view. */
	public final ToolbarPanel getSession() {
		return (ToolbarPanel) this.parent;
	}

	public final OverlayLayer getOverlay() {
		return getStatsView();
	}

	/** Project frame size and background colour (ARGB). */
	public final void setFrameSize(int width, int height, int backgroundColor) {
		synchronized (this) {
			this.frameWidth = width;
			this.frameHeight = height;
			this.background = backgroundColor;
			if (this.frame != null) {
				this.frame.flush();
			}
			this.frame = null;
		}
		getOverlay().setSize(width, height);
		syncTo(getOverlay().startTime);
	}

	/** A new layer bitmap starts transparent. */
	public static void trackBitmap(PictureLoader image) {
		final Canvas g = image.getCanvas();
		g.drawRegion(0, 0, 0, image.getWidth(), image.getHeight());
		g.flush2();
	}

	/** Shows or hides the layer of the given index (the track's eye button). */
	public final void showFrame(int index, boolean visible) {
		setEnabledAt(visible, index, true);
	}

	/**
	 * A layer enters (added) or leaves the picture; an entered layer is drawn only while enabled.
	 */
	public final void setEnabledAt(boolean enabled, int index, boolean added) {
		final Integer key = Integer.valueOf(index);
		synchronized (this) {
			if (added && enabled) {
				final Object entry = this.keyTable.remove(key);
				// a layer laid out again while out of the picture already has its new entry in the picture
				if (entry != null && !this.overlayTable.containsKey(key)) {
					this.overlayTable.put(key, entry);
				}
			} else {
				final Object entry = this.overlayTable.remove(key);
				if (entry != null) {
					this.keyTable.put(key, entry);
				}
			}
		}
		syncTo(getOverlay().startTime);
	}

	/** Whether the layer of the given index is in the picture: its stream plays and has not ended. */
	public final boolean supportsKind(int index) {
		return this.overlayTable.containsKey(Integer.valueOf(index));
	}

	/** The clip of the layer starts after the current position: nothing of it is shown until then. */
	public final void scheduleSource(int index) {
		final Record6 entry = (Record6) this.overlayTable.get(Integer.valueOf(index));
		if (entry != null && entry.value != null) {
			synchronized (entry.value) {
				trackBitmap((PictureLoader) entry.value);
			}
		}
	}

	/** Composites the layers and shows the result for the given playback time (ms). */
	public final void syncTo(long time) {
		final OverlayLayer overlay = getOverlay();
		synchronized (this) {
			if (this.frame == null) {
				this.frame = PictureLoader.create(this.frameWidth, this.frameHeight, 256, false);
			}
			final Canvas g = this.frame.getCanvas();
			g.drawRegion(this.background, 0, 0, this.frameWidth, this.frameHeight);
			for (Map.Entry e : (Iterable<Map.Entry>) this.overlayTable.keys()) {
				final Record6 entry = (Record6) e.getValue();
				if (Boolean.TRUE.equals(entry.fourth) || entry.value == null) {
					continue;
				}
				final int[] bounds = (int[]) entry.key;
				final PictureLoader picture = (PictureLoader) entry.value;
				synchronized (picture) {
					// the layer's effects in their order, on a copy: the picture may be shown again
					final long at = time - ((Layer) ((Record7) entry).slot7).startTime;
					final ObjectList2 effects = (ObjectList2) entry.slot6;
					PictureLoader shown = effects.isEmpty() ? picture : PictureLoader.convert(picture, 256, true);
					for (final Effect effect : (Iterable<Effect>) effects.elements()) {
						if (effect.isActiveAt(at)) {
							shown = effect.render(at, shown, 0, 0, bounds);
						}
					}
					FilterRenderer.apply(g, shown, 0, 0, shown.getWidth(), shown.getHeight(), bounds[0], bounds[1],
						bounds[2] - bounds[0], bounds[3] - bounds[1], bounds[10], bounds[0] + bounds[11], bounds[1] + bounds[12], bounds[13]);
					if (shown != picture) {
						shown.flush();
					}
				}
			}
			g.flush2();
		}
		overlay.startTime = time;
		overlay.setImage(this.frame);
		ViewHelper.repaint(overlay, (Rect) null);
	}

	/** The scene player stopped: every layer leaves the picture. */
	public final void detach() {
		synchronized (this) {
			for (Object entry : (Iterable) this.keyTable.values()) {
				if (((Record6) entry).value != null) {
					((PictureLoader) ((Record6) entry).value).flush();
				}
			}
			this.keyTable.copy2();
			for (Object entry : (Iterable) this.overlayTable.values()) {
				if (((Record6) entry).value != null) {
					((PictureLoader) ((Record6) entry).value).flush();
				}
			}
			this.overlayTable.copy2();
		}
		syncTo(0);
	}
}
