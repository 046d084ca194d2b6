/*
 * A timeline clip that keeps its effects, a start position, a trim window from trimStart to limit
 * and a source length, and serializes them in the same order in the reader constructor and
 * writeTo. resolveOwner applies each effect, and layoutItems builds the snapshots that
 * paintContent draws over the clip. Range edits go through confirmChange, which shows a popup when
 * the trim end passes a bounded length and otherwise calls updateRange, which stores the values
 * and reports the old and new end to the row's host. setWidth with drop moves the clip's row, or a
 * new row made for the clip, to the place set by each row's leading entry width.
 */
package lib;

import java.io.File;
import java.io.IOException;

public abstract class Layer extends TypeEntry {

	/**
	 * Holds Effect objects; writeTo and the reader constructor keep their index order.
	 */
	public final ObjectList2 children = new ObjectList();
	public TimelineTrack container;

	public long startTime = 0, trimStart = 0;
	public long length;
	public long limit;

	/**
	 * Pairs of Point2 position and picture built by layoutItems and drawn by paintContent.
	 */
	private final ObjectList2 outputs = new ObjectList();

	protected Layer(final File file, final int width, final int type,
		final ObjectList2 tracks, final long duration) {
		super(file, width, type, tracks);
		this.setDuration(duration);
		if (tracks != null) {
			// The new layer goes to the front of the given list.
			tracks.insertAt(0, this);
		}
	}

	protected Layer(final ValueReader reader, final IntList map, final String trackTag, final File file) {
		super(reader, map);
		this.startTime = reader.readLong();
		this.trimStart = reader.readLong();
		this.length = reader.readLong();
		this.limit = reader.readLong();
		// The count is read first and then that many effects, matching writeTo, which writes the
		// size before the effects.
		for (int i = reader.readInt(); --i >= 0;) {
			this.children.add(Effect.readEffect(reader, trackTag, file));
		}
	}

	@Override
	public void resolveOwner(final MediaTrack owner) {
		// Effects are applied from last to first before the owner is set; the layout is rebuilt
		// after that.
		for (int i = this.children.size(); --i >= 0;) {
			Effect.apply((Effect) this.children.get(i), this);
		}
		super.resolveOwner(owner);
		this.layoutItems();
	}

	@Override
	public void writeTo(final ValueWriter out) {
		super.writeTo(out);
		out.writeLong(this.startTime);
		out.writeLong(this.trimStart);
		out.writeLong(this.length);
		out.writeLong(this.limit);
		final int cl = this.children.size();
		out.writeInt(cl);
		for (int i = 0; i < cl; ++i) {
			Effect.writeEffect((Effect) this.children.get(i), out);
		}
	}

	protected final void setDuration(final long duration) {
		// A negative duration gives length Integer.MAX_VALUE and limit 300000; otherwise both
		// equal the duration, e.g. 4000 gives length 4000 and limit 4000.
		if (duration < 0) {
			this.length = Integer.MAX_VALUE;
			this.limit = 300000;
		}
		else {
			this.length = duration;
			this.limit = duration;
		}
	}

	@Override
	public final void setWidth(int x2, final boolean drop) {
		// An unchanged width returns at once, so no row is moved.
		if (x2 == super.width) {
			return;
		}

		super.setWidth(x2, drop);

		if (drop) {
			final MediaTrack container = this.container.trackView.host;
			final TrackView trackView = this.container.trackView;
			final int idx = container.indexOf(trackView);
			final int count = container.childCount();

			// first row whose leading entry lies beyond the new position
			int dest = count;
			// For example, leading widths 10, 40 and 90 with x2 = 50 give dest 2; if no row's
			// leading width is larger, dest stays at count and the row goes last.
			for (int i = 0, l = container.childCount(); i < l; ++i) {
				if (((TypeEntry) container.getItem(i).getBody().getChild(0)).width > x2) {
					dest = i;
					break;
				}
			}

			final TimelineTrack view = trackView.getBody();
			// A row holding only this clip is moved as a whole; otherwise the clip is detached
			// into a new TrackView inserted at dest.
			if (view.childCount() == 1) {
				// When this row is not marked and a row follows it, that next row is relabelled if
				// marked, or else the host shifts items from the next row's body start.
				if (!trackView.getHeader().isMarked() && ((container.childCount() > (idx + 1)))) {
					final TrackView trackView2 = (TrackView) container.getChild(idx + 1);
					if (trackView2.getHeader().isMarked()) {
						trackView2.getHeader().refreshLabel();
					}
					else {
						container.shiftFrom(trackView2.getBody().getStart(), container.childCount(), false);
					}
				}

				// dest was counted with this row still at idx, so a later dest is reduced by one,
				// e.g. idx 1 and dest 3 insert at 2.
				if (dest > idx) {
					container.add(trackView, dest - 1);
				}
				else {
					container.add(trackView, dest);
				}

				trackView.getHeader().refreshLabel();
				// Relabels whichever row now sits at the old index.
				container.getItem(idx).getHeader().refreshLabel();

				trackView.refresh();

			}
			else {
				trackView.detachLayer(this);

				final TrackView newTrackView = new TrackView(container, container.dispatcher.resources, this);

				container.add(newTrackView, dest);

				newTrackView.getHeader().refreshLabel();
			}

			// Both branches end by refreshing the scroll bar for the host.
			container.dispatcher.session.getWorkspace().getPanelOne().scrollBar.refreshItems(container);
		}
	}

	@Override
	public final String getTypeArgument() {
		// Returns the "language" setting of the first SimpleFilter in children, or null when there
		// is none.
		for (final Effect fi : (Iterable<Effect>) this.children.elements()) {
			if (fi instanceof SimpleFilter) {
				return (String) ((SimpleFilter) fi).settings.get("language");
			}
		}
		return null;
	}

	@Override
	public final File getFile() {
		return super.getFile();
	}

	public final StringTable getContext() {
		return this.container.trackView.host.dispatcher.resources;
	}

	public final boolean isEnabled() {
		// Reads the enabled state from the third child of the row header.
		return ((Toggleable) this.container.trackView.getHeader().getChild(2)).isEnabled();
	}

	private boolean isUnbounded() {
		return this.length < 0;
	}

	public boolean supportsKind(final int msgType) {
		return msgType == this.getTypeCode();
	}

	public void addEffect(final Effect effect, final ActionDispatcher callback) {
		// Without a dispatcher the effect's track is left as it was.
		if (callback != null) {
			effect.track = callback.session.getWorkspace().getEditorPane().getPreviewView().getTrack();
		}
		this.children.add(effect);
		// Only SimpleFilter additions refresh the descriptor, as getTypeArgument reads from them.
		if (effect instanceof SimpleFilter) {
			this.updateDescriptor();
		}
	}

	public void addItem(final Effect effect) {
		// Despite its name, this takes the given effect out of children.
		this.children.remove(effect);
	}

	// Effects without a start frame are only counted; the count is drawn at the right edge.
	private void layoutItems() {
		final ObjectList2 newOutputs = new ObjectList();

		int count = 0;
		for (final Effect fi : (Iterable<Effect>) this.children.elements()) {
			// Effects with start frame 0 get no snapshot of their own and only raise the count.
			if (fi.startFrame == 0) {
				count++;
				continue;
			}

			final Point2 p = new Point2(0, 0);
			// x comes from MathUtils.ratioScale over the effective duration, the start frame and
			// the range 0 to the padded width.
			p.x = (int) MathUtils.ratioScale(this.getEffectiveDuration(), fi.startFrame, 0, this.paddedBounds.width);

			final PictureLoader snapshot = fi.renderSnapshot(this.getContext(), this);
			newOutputs.add(new KeyValue(p, snapshot));
		}

		final char[] c = Integer.toString(count).toCharArray();
		final PictureLoader snapshot = Effect.renderText(Integer.toString(count).toCharArray(), c.length, this.style.colorNormal);

		// The count picture is right-aligned: width 300, right padding 8 and picture width 12 give
		// x 280.
		final Point2 p = new Point2(this.paddedBounds.width - this.style.paddingRight - snapshot.getWidth(), 0);
		newOutputs.add(new KeyValue(p, snapshot));

		// The list is built apart and then swapped in, so outputs is replaced in one step before
		// the layout is passed on.
		this.outputs.clear().addAll(newOutputs);
		this.propagateLayout(this, null);
	}

	protected final int getCountX() {
		return ((Point2) ((KeyValue) this.outputs.current()).key).x;
	}

	@Override
	public void onBoundsChanged(final int x, final int y, final int x2, final int y2) {
		super.onBoundsChanged(x, y, x2, y2);
		try {
			if (false) {
				throw (IOException) null;
			}
			this.layoutItems();
		}
		catch (final IOException e) {
			Log.log((byte) 4, e);
		}
	}

	@Override
	public void paintContent(final Canvas buffer) {
		super.paintContent(buffer);
		// Pictures are drawn in list order, so the count label, added last, is drawn on top.
		for (int i = 0, l = this.outputs.size(); i < l; ++i) {
			final KeyValue s2 = (KeyValue) this.outputs.get(i);
			buffer.drawPicture((Canvas2) ((KeyValue) this.outputs.get(i)).value, ((Point2) s2.key).x, ((Point2) s2.key).y);
		}
	}

	protected final void setTrack(final TimelineTrack track) {
		this.container = track;
		// On a host that is not placeholder-only, a clip starting before the track's total
		// duration is moved there, keeping trimStart and limit; e.g. total 5000 and start 3000
		// move the start to 5000.
		if (!track.trackView.host.isPlaceholderOnly()) {
			final long d2 = track.totalDuration(this);
			if (this.startTime < d2) {
				this.confirmChange(d2, this.trimStart, this.limit, false);
			}
		}
	}

	protected final void onAttach() {
		this.container.moveForward(this);
	}

	protected final void onDetach() {
		this.container.moveBackward(this);
	}

	private void notifyChange(final long prevEndTime, final long nextEndTime) {
		final TrackView row = this.container.trackView;
		row.host.resolveDrop(row, -1, true, this, prevEndTime, nextEndTime);
	}

	protected final void updateRange(final long startTime2, final long trimStart, final long limit, final boolean updateStart) {
		// The old end is taken before the fields change, so notifyChange gets both the old and the
		// new end.
		final long seek = this.getEndPosition();
		this.startTime = startTime2;
		this.trimStart = trimStart;
		this.limit = limit;

		this.updateDescriptor();
		if (updateStart) {
			this.notifyChange(seek, this.getEndPosition());
		}
	}

	public final void confirmChange(final long startTime2, final long trimStart, final long trimEnd, final boolean updateStart) {
		// The popup appears only when length is not negative and trimEnd is past it;
		// ConfirmCallback carries the requested values, and the message shows trimEnd and length
		// as times.
		if (!this.isUnbounded() && (trimEnd > this.length)) {
			final CharBuffer dp2 = new CharBuffer();
			dp2.append(this.getContext().getString(1000005, null));
			dp2.appendRepeat('\n', 1);
			dp2.append(this.getContext().getString(1218, null));
			dp2.appendRepeat(' ', 1);
			Bytes.appendTime(trimEnd, ":", ".", dp2);
			dp2.appendRepeat(' ', 1);
			dp2.append(this.getContext().getString(1209, null));
			dp2.appendRepeat(' ', 1);
			Bytes.appendTime(this.length, ":", ".", dp2);
			dp2.appendRepeat('\n', 1);
			dp2.append(this.getContext().getString(1000024, null));
			final PopupMenu dialog = PopupMenu.createMenuWithActions(
				this.getContext().getString(1205, null),
				dp2.toString(),
				new ConfirmCallback(this, startTime2, trimStart, trimEnd, updateStart),
				null,
				this.getContext().getString(1201, null),
				this.getContext().getString(1202, null));
			dialog.showAt(this, -1, -1, false);
		}
		else {
			this.updateRange(startTime2, trimStart, trimEnd, updateStart);
		}
	}

	@Override
	public final long getSpan() {
		return this.length;
	}

	private long getSourceSpan() {
		// For example, limit 8000 and trimStart 2000 give 6000.
		return this.limit - this.trimStart;
	}

	public final long getEffectiveDuration() {
		double duration = this.getSourceSpan();
		// Each CompressorCurve changes the duration in children order, and the result is rounded
		// up, e.g. 2999.2 becomes 3000.
		for (final Effect fi : (Iterable<Effect>) this.children.elements()) {
			if (fi instanceof CompressorCurve) {
				duration = ((CompressorCurve) fi).compress(duration);
			}
		}
		return (long) Math.ceil(duration);
	}

	public final long getEndPosition() {
		return this.startTime + this.getEffectiveDuration();
	}

	public final void onEvent(final int action, final Effect sender) {
		switch (action) {
		// -52 and -53 rebuild the layout and then fall into -54; for any of the three, a
		// CompressorCurve sender reports 2147483647 as the old end along with the new end.
		case -53:
		case -52:
			this.layoutItems();
			// falls through
		case -54: {
			if (sender instanceof CompressorCurve) {
				this.notifyChange(2147483647, this.startTime + this.getEffectiveDuration());
				this.updateDescriptor();
			}
			break;
		}
		default:
			break;
		}
	}

	public final void remove() {
		this.container.removeClip(this);
	}

}
