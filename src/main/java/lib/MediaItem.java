/*
 * Holds a self-contained copy of one timeline clip for export. Construction duplicates each effect
 * and keeps any CompressorCurve copies in filters. The item can be written to a value stream and
 * read back in the same field order. Before rendering, layout turns placement and crop effects
 * into a bounds table and an output size. applyListener moves font, rotation, overlay and settings
 * effects into fields. Both methods remove the effects they consume and those that do not fit.
 * prepareFrame and finishFrame then run the remaining effects of types 102 and 112 on a grabber.
 */
package lib;

import java.io.File;
import java.util.Iterator;

final class MediaItem extends Clip
{
	DecodingPlayer decoder = null;
	SubtitleRenderer listener2 = null;
	PictureLoader config = null;
	ObjectList2 subItems = new ObjectList(6);
	final int trackIndex;
	final CompressorCurve[] filters;
	FlexMap extra = null;
	FlexMap transform = null;
	/**
	 * Filled by layout: 0 to 3 hold the placement rectangle and 4 to 7 the crop rectangle, each as
	 * left, top, right, bottom; 8 and 9 hold the placed width and height; 10 to 13 stay zero.
	 */
	final int[] bounds4 = new int[14];
	/**
	 * width2 and height stay -1 until layout has run.
	 */
	int width2 = -1;
	int height = -1;
	int background = new ChannelOption().value;
	IntList sourceRef;
	IntList alphaSource;
	PositionSettings overlay = null;
	/**
	 * Stays -1 until applyListener meets an OptionListField.
	 */
	int rotation = -1;

	private MediaItem(final int clipIndex, final int trackIndex, long start, long end, long offset, long length, File file, int originalWidth, int originalHeight,
			final ObjectList2 effects)
	{
		super(clipIndex, 0, null, null, length, file, originalWidth, originalHeight, null, 0, 0, 0L);
		super.updateRange(start, end, offset, false);

		final ObjectList2 list = new ObjectList();
		for (final Effect effect : (Iterable<Effect>) effects.elements())
		{
			final Effect copy;
			addEffect(copy = Effect.copy(effect), null);
			// filters holds the same copied objects that were passed to addEffect, not further
			// copies.
			if ((copy instanceof CompressorCurve)) list.add((CompressorCurve) copy);
		}

		// filters is null rather than an empty array when no curve is present.
		if (list.isEmpty()) this.filters = null;
		else this.filters = (CompressorCurve[]) list.toArray(new CompressorCurve[list.size()]);

		this.trackIndex = trackIndex;
	}

	MediaItem(final Layer f)
	{
		this(f instanceof Clip ? ((Clip) f).index2 : 0, f.getTypeCode(), f.startTime, f.trimStart, f.limit, f.getSpan(), f.getFile(), ((TypeEntry) f).width,
				((TypeEntry) f).index, f.children);
	}

	MediaItem(final ValueReader r)
	{
		// Because the effect list passed here is empty, filters stays null for an item read from a
		// stream; its effects are then read as a count followed by that many entries.
		this(r.readInt(), r.readInt(), r.readLong(), r.readLong(), r.readLong(), r.readLong(), new File(r.readString(-1)), r.readInt(), r.readInt(), new ObjectList());

		int size = r.readInt();
		while ((--size >= 0)) addEffect(Effect.readEffect(r, null, null), null);
	}

	@Override
	public final void writeTo(final ValueWriter b)
	{
		// The order must match the ValueReader constructor: index2, trackIndex, four longs, path,
		// width, index, then the effect count and the effects.
		b.writeInt(index2).writeInt(trackIndex).writeLong(startTime).writeLong(trimStart).writeLong(limit).writeLong(getSpan());
		b.writeString(getFile().getAbsolutePath()).writeInt(((TypeEntry) this).width).writeInt(((TypeEntry) this).index);
		b.writeInt(children.size());

		for (final Effect effect : (Iterable<Effect>) this.children.elements())
			Effect.writeEffect(effect, b);
	}

	@Override
	public final int getTypeCode()
	{
		// The Layer constructor reads trackIndex back through getTypeCode, so copying a MediaItem
		// keeps its track index.
		return (this.trackIndex);
	}

	@Override
	public final void updateDescriptor()
	{
	}

	final void layout(MediaPlayer p, final int type, final int width, final int height)
	{
		// Start with full-frame placement and crop rectangles.
		final int[] bounds = this.bounds4;
		bounds[0] = 0;
		bounds[1] = 0;
		bounds[2] = width;
		bounds[3] = height;
		bounds[4] = 0;
		bounds[5] = 0;
		bounds[6] = width;
		bounds[7] = height;
		bounds[8] = width;
		bounds[9] = height;
		bounds[10] = 0;
		bounds[11] = 0;
		bounds[12] = 0;
		bounds[13] = 0;
		this.background = new ChannelOption().value;
		boolean hasCrop = false;

		final Iterator<Effect> it = children.elements().iterator();
		while ((it.hasNext()))
		{
			final Effect effect;
			// A later placement or crop effect overwrites an earlier one, and each one that is
			// consumed is removed from children.
			if ((effect = it.next()) instanceof PlaceEffect)
			{
				final PlaceEffect mask = (PlaceEffect) effect;
				bounds[0] = mask.offsetX;
				bounds[1] = mask.offsetY;
				bounds[2] = bounds[0] + mask.width;
				bounds[3] = bounds[1] + mask.height;
			}
			else if ((effect instanceof OverlayMaskFilter))
			{
				hasCrop = true;
				final OverlayMaskFilter crop;
				bounds[4] = (crop = (OverlayMaskFilter) effect).offsetX;
				bounds[5] = crop.offsetY;
				bounds[6] = bounds[4] + crop.widthMode;
				bounds[7] = bounds[5] + crop.heightMode;
			}
			else if ((effect instanceof ChannelOption)) this.background = ((ChannelOption) effect).value;
			else
			{
				// Frame-rate effects and effects supporting the requested type stay in children;
				// every other effect reaches the remove call.
				if ((effect instanceof FrameRateOption)) continue;
				else if ((effect instanceof SimpleFilter)) this.transform = ((SimpleFilter) effect).settings;
				else if ((effect instanceof ObjectOption)) this.extra = ((ObjectOption) effect).settings;
				else if (effect.supportsType(type)) continue;
			}
			it.remove();
		}

		// Without a crop, the crop becomes the placement size anchored at 0,0; placement 10,20 to
		// 110,220 gives a crop of 0,0 to 100,200.
		if (!hasCrop)
		{
			bounds[6] = bounds[2] - bounds[0];
			bounds[7] = bounds[3] - bounds[1];
		}

		int w = bounds[6] - bounds[4], h = bounds[7] - bounds[5];
		// Applies only to a full-frame placement whose crop is smaller in one dimension and not
		// larger in the other. The placement then shrinks to the crop size, and the player gets
		// the scale mode and range. For example, a 1920x1080 frame with a 1280x1080 crop gives a
		// placement of 0,0 to 1280,1080.
		if (((p != null) && (bounds[0] == 0) && (bounds[1] == 0) && (bounds[2] == width) && (bounds[3] == height) && ((w < width && h <= height) || (h < height && w <= width))))
		{
			bounds[2] = w;
			bounds[3] = h;
			p.setScaleFlags(ChannelOption.findById(this.background));
			p.setRange(w, h);
		}

		// Slots 8 and 9 take the placed size; width2 and height take the crop size.
		bounds[8] = bounds[2] - bounds[0];
		bounds[9] = bounds[3] - bounds[1];
		this.width2 = bounds[6] - bounds[4];
		this.height = bounds[7] - bounds[5];
	}

	final void applyListener(final SubtitleRenderer t)
	{
		final Iterator<Effect> it = children.elements().iterator();
		while ((it.hasNext()))
		{
			final Effect effect;
			if ((effect = it.next()) instanceof FontChooserField)
			{
				// With no renderer the loop stops at the first font effect, leaving it and every
				// later effect in children.
				if ((t == null)) break;
				final FontChooserField v;
				// The name Default is passed as null.
				if ("Default".equals((v = (FontChooserField) effect).fontName)) t.configure(null, v.fontSize, v.scale);
				else t.configure(v.fontName, v.fontSize, v.scale);
			}
			else if ((effect instanceof OptionListField)) this.rotation = ((OptionListField) (effect)).mode;
			else if ((effect instanceof PositionSettings)) this.overlay = (PositionSettings) effect;
			else if ((effect instanceof SimpleFilter)) this.transform = ((SimpleFilter) effect).settings;
			else if ((effect instanceof ObjectOption)) this.extra = ((ObjectOption) effect).settings;
			else if ((effect.supportsType(116)) || (effect.supportsType(115))) continue;
			it.remove();
		}
	}

	private void forEachFilter(final TimestampOffsetGrabber p, final int type, final int targetTrack)
	{
		for (final Effect effect : (Iterable<Effect>) children.elements())
		{
			final Effect current;
			if ((current = effect).supportsType(type)) current.process(p, targetTrack);
		}
	}

	/**
	 * Both passes cover only effects that support the given type, and each pass is scoped to this
	 * item's track index.
	 */
	final void prepareFrame(final TimestampOffsetGrabber p)
	{
		forEachFilter(p, 102, this.trackIndex);
	}

	final void finishFrame(final TimestampOffsetGrabber p)
	{
		forEachFilter(p, 112, this.trackIndex);
		p.wrapAround = (this.limit > getSpan());
	}
}
