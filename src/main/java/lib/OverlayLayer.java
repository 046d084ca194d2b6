/*
 * Draws a stack of numbered subtitle layers over a cached image. In layers, each layer index maps
 * to a Record6: its key holds a SubtitleRenderer or null, its value and third hold drawing
 * offsets, and its fourth to slot6 hold pending text settings. setText and setLayerSize can create
 * a layer before any subtitle data arrives, and setSubtitleData later attaches a renderer and
 * carries those settings over. updateScale, paintContent and releaseLayers walk every entry and
 * act only on entries with a renderer, while release, also reached through setSource, clears them
 * all.
 */
package lib;

import java.io.EOFException;
import java.io.IOException;

public class OverlayLayer extends CachedImageView {

	public MediaPlayer owner;
	public final ParallelArrayMap layers;
	/**
	 * Playback time passed to every renderer when painting.
	 */
	public long startTime;

	public OverlayLayer() {
		layers = new ParallelArrayMap();
	}

	/**
	 * Clears the image and all layers before focusing, so layers from an earlier source never
	 * survive; a null source only clears.
	 */
	public final void setSource(MediaPlayer source) {
		owner = source;
		release();
		if (source != null) {
			((WorkspaceView) parent).updateFocus(this);
		}
	}

	@Override
	public final void release() {
		super.release();
		setImage((Picture) null);
		releaseLayers();
	}

	public final void setText(int layer, String text, int width, int height) {
		QuadEntry textEntry;
		if ((textEntry = (Record6) layers
			.get(Integer.valueOf(layer))) == null) {
			textEntry = new Record6(null, 0, 0,
				text, width, height);
			layers.setEntry(layer, textEntry);
			return;
		}
		// A layer with a renderer takes the settings at once; otherwise they wait in the record
		// until setSubtitleData builds one.
		if (textEntry.key != null) {
			((SubtitleRenderer) textEntry.key).configure(text, width, height);
		} else {
			((Record6) textEntry).fourth = text;
			((Record6) textEntry).fifth = width;
			((Record6) textEntry).slot6 = height;
		}
	}

	public final void setLayerSize(int layerIdx, int width, int height, float maxWidth, float maxHeight) {
		Record6 entry;
		if ((entry = (Record6) layers
			.get(Integer.valueOf(layerIdx))) == null) {
			entry = new Record6(null, width, height, null, 0, 0);
			layers.setEntry(layerIdx, entry);
		} else if (entry.key == null) {
			// a layer that so far only holds text settings has no renderer to scale by
			entry.value = width;
			entry.third = height;
		} else {
			// Offsets are stored in renderer-scaled units, e.g. width 10 at scale 1.5 stores 15.
			entry.value = Math.round(width * ((SubtitleRenderer) entry.key).scale);
			entry.third = Math.round(height * ((SubtitleRenderer) entry.key).scale);
		}
		super.setOffset(width, height, maxWidth, maxHeight);
	}

	@Override
	public final void updateScale() {
		ParallelArrayMap _dst;
		super.updateScale();
		int x;
		_dst = layers;
		x = _dst.size;
		// Keep each layer's position relative to the new scale
		while (--x >= 0) {
			if (((Record6) _dst.valueAt(x))
				.key != null) {
				TripleEntry layer;
				float tlm;
				float lm;
				// Offsets are turned back to unscaled units with the old scale, then the scale the
				// renderer has after setPlayResolution is applied: offset 20 at scale 2 gives 10,
				// and at a new scale of 3 that becomes 30.
				tlm = (((Integer) (layer = (TripleEntry) _dst.valueAt(x))
					.value).intValue() / ((SubtitleRenderer) layer.key).scale);
				lm = (((Integer) layer.third).intValue() / ((SubtitleRenderer) layer.key).scale);
				((SubtitleRenderer) layer.key).setPlayResolution(height, paddedBounds.height);
				layer.value = Math
					.round(tlm * ((SubtitleRenderer) layer.key).scale);
				layer.third = Math
					.round(lm * ((SubtitleRenderer) layer.key).scale);
			}
		}
	}

	public final void setSubtitleData(int layer, String text, long startTime, Canvas2 blob) throws EOFException {
		FixedSubtitleRenderer subtitle;
		Record6 subtitleEntry;
		if ((subtitleEntry = (Record6) layers
			.get(Integer.valueOf(layer))) == null) {
			(subtitle = new FixedSubtitleRenderer())
				.loadText(blob.resolve("UTF-8"));
			subtitle.setPlayResolution(height, paddedBounds.height);
			subtitleEntry = new Record6(subtitle, 0, 0, null, 0, 0);
			layers.setEntry(layer, subtitleEntry);
		} else if ((subtitle = (FixedSubtitleRenderer) subtitleEntry
			.key) == null) {
			// Create the renderer for a layer that so far only held text settings
			(subtitle = new FixedSubtitleRenderer())
				.loadText(blob.resolve("UTF-8"));
			subtitle.setPlayResolution(height, paddedBounds.height);
			// The replacement record keeps the stored offsets and text settings, and configure
			// then hands those settings to the new renderer.
			subtitleEntry = new Record6(subtitle,
				((Integer) subtitleEntry.value).intValue(),
				((Integer) subtitleEntry.third).intValue(), ((String) subtitleEntry.fourth),
				((Integer) subtitleEntry.fifth).intValue(), ((Integer) subtitleEntry.slot6)
					.intValue());
			subtitle.configure(((String) subtitleEntry.fourth),
				((Integer) subtitleEntry.fifth).intValue(),
				((Integer) subtitleEntry.slot6).intValue());
			layers.setEntry(layer, subtitleEntry);
		}
		// Reached for new and existing renderers alike; an entry that already had a renderer never
		// reads the blob's text, and the third argument is startTime plus blob.getPosition().
		subtitle.setEvent(text, startTime,
			startTime + blob.getPosition());
	}

	public final void releaseLayers() {
		ParallelArrayMap layers;
		int idx;
		layers = this.layers;
		idx = layers.size;
		while (--idx >= 0) {
			if (((Record6) layers.valueAt(idx))
				.key != null) {
				// Each close is guarded on its own, so one failing renderer still lets the others
				// close and the map be cleared.
				try {
					((SubtitleRenderer) ((Record6) layers.valueAt(idx))
						.key).close();
				} catch (Exception exception) {
					Log.log((byte) 4, exception);
				}
			}
		}
		layers.clearAll();
	}

	/**
	 * Layer 0's renderer, or null when that layer is missing or so far holds only text settings.
	 */
	public final SubtitleRenderer getBaseLayer() {
		QuadEntry base;
		if ((base = (QuadEntry) layers
			.get(Integer.valueOf(0))) == null) {
			return null;
		}
		return (SubtitleRenderer) base.key;
	}

	public final char[][] getBaseChars() {
		SubtitleRenderer layer;
		if ((layer = getBaseLayer()) == null) {
			return null;
		}
		return layer.currentFields;
	}

	@Override
	public void paintContent(Canvas s) {
		TripleEntry layer;
		super.paintContent(s);
		// Layers draw in map index order; an exception is logged and skips the remaining layers
		// for this paint only.
		try {
			int idx, size;
			idx = 0;
			size = layers.size;
			while (idx < size) {
				if ((layer = (Record6) layers
					.valueAt(idx))
						.key != null) {
					((SubtitleRenderer) layer.key).render(
						s, startTime, paddedBounds.width,
						paddedBounds.height, ((Integer) layer.value)
							.intValue(), ((Integer) layer.third).intValue());
				}
				idx++;
			}
		} catch (Exception exception) {
			Log.log((byte) 4, this, exception);
		}
	}

	@Override
	public final void refresh3() {
		// The frame is built in the shared scratchRect from this view's origin plus getRemaining()
		// and getFlags(), so no Rect is allocated per call.
		Rect frame;
		(frame = scratchRect).setBounds(bounds.x, bounds.y, getRemaining(),
			getFlags());
		propagateLayout(this, frame);
	}

	private final Rect scratchRect = new Rect();
	
	@Override
	public final void onBoundsChanged(int boundX, int boundsY, int width, int alignment) {
		super.onBoundsChanged(boundX, boundsY, width, alignment);
		// Only while the owner is buffering: the player range takes the padded size, and the
		// thread is started with the scale type that was active before the switch to 5.
		if (owner != null && ((MediaPlayer) owner).buffering) {
			owner.setRange(paddedBounds.width, paddedBounds.height);

			// Use scale type 5 for now; the thread restores the previous one
			int scale, _scaleType;
			_scaleType = scaleType;
			scale = 5;

			if (_scaleType != scale) {

				scaleType = scale;
			}

			new DelayedSetThread(this, getClass().getSimpleName(), _scaleType).start();
		}
	}

}
