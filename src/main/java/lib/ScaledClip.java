/*
 * A type-118 clip that keeps a source width, height and scale, plus a copy of the file browser's
 * picture for its file, which it draws right-aligned beneath the normal content. It never builds a
 * waveform. Its player is an AudioFocusProcessor linked to the matching type-97 clip, and
 * resolveOwner reopens the file to refresh flags, label and tag from the file's default stream.
 */
package lib;

import java.io.File;

public final class ScaledClip extends Clip {

	public final int sourceWidth, sourceHeight;
	public final double scale;

	private final PictureLoader bitmap;

	/**
	 * Returns the index2 of the match that findMatch gives for the type code, or -1 when there is
	 * none; a match that is not a Clip fails the cast.
	 */
	static int indexOf(final Layer t2, final int typeCode) {
		final Clip t3 = (Clip) findMatch(t2, typeCode, true);
		if (t3 == null) {
			return -1;
		}
		return t3.index2;
	}

	public ScaledClip(final FileBrowser fileBrowser, final int i, final int flags, final String label, final String tag,
		final long seek, final File file, final int width, final int height,
		final ObjectList2 _null, final int type, final int width2, final double height2) {
		// Columns, rows and seek are zero; the type, width2 and height2 arguments become
		// sourceWidth, sourceHeight and scale, and the picture stays null when the browser has no
		// entry for the file.
		super(i, flags, label, tag, seek, file, width, height, _null, 0, 0, 0);
		this.sourceWidth = type;
		this.sourceHeight = width2;
		this.scale = height2;
		final Picture q = fileBrowser.getFileEntry(file);
		if (q == null) {
			this.bitmap = null;
		}
		else {
			this.bitmap = MathUtils.copyImage(q);
		}
	}

	protected ScaledClip(final FileBrowser fileBrowser, final ValueReader reader, final IntList map, final String trackTag,
			final File file) {
		// Reads the three extra fields after everything Clip reads, in the same order as writeTo.
		super(reader, map, trackTag, file);
		this.sourceWidth = reader.readInt();
		this.sourceHeight = reader.readInt();
		this.scale = reader.readDouble();
		final Picture q = fileBrowser.getFileEntry(super.getFile());
		if (q == null) {
			this.bitmap = null;
		}
		else {
			this.bitmap = MathUtils.copyImage(q);
		}
	}

	@Override
	public final void writeTo(final ValueWriter out) {
		super.writeTo(out);
		out.writeInt(this.sourceWidth);
		out.writeInt(this.sourceHeight);
		out.writeDouble(this.scale);
	}

	@Override
	public final void resolveOwner(final MediaTrack r) {
		super.resolveOwner(r);
		final MediaPlayer dataSource = new MediaPlayer(super.getFile().getAbsolutePath(), true, false);
		dataSource.prepare();
		try {
			// A missing stream throws inside the try, so it ends like any other failure: the media
			// player is stopped and the clip keeps its old values.
			final QuadEntry v2 = FileBrowser.findDefaultStream(dataSource.source, 0, this.getFlags2());
			if (v2 == null) {
				throw new UnsupportedOperationException(super.label);
			}
			else {
				this.setValues(((Integer) v2.value).intValue(), (String) v2.third, (String) v2.fourth);
				for (final Effect fi : (Iterable<Effect>) this.children.elements()) {
					if (fi instanceof StringOption) {
						((StringOption) fi).text = super.label;
						((StringOption) fi).key = (String) v2.key;
					}
				}

			}
		}
		catch (final Exception e) {
			dataSource.stop(false);
			return;
		}
		dataSource.stop(false);
	}

	@Override
	public final void paintContent(final Canvas buffer) {
		if (this.bitmap != null) {
			final Dimension2 scaledDim = new Dimension2(this.bitmap.getWidth(), this.bitmap.getHeight());
			scaledDim.setHeight(this.paddedBounds.height);
			// Right-aligns the picture: with getCountX at 200 and a scaled width of 50, left is
			// 149 and the picture covers 149 to 199. A negative left instead moves the canvas,
			// draws at the origin and then restores the handle.
			final int left = this.getCountX() - scaledDim.width - 1;
			if (left < 0) {
				final Object state = buffer.getHandle();
				buffer.moveTo(this.paddedBounds.width, this.paddedBounds.height);
				buffer.drawPictureRegion(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), 0, 0, scaledDim.width, scaledDim.height);
				buffer.attach(state);
			}
			else {
				buffer.drawPictureRegion(this.bitmap, 0, 0, this.bitmap.getWidth(), this.bitmap.getHeight(), left, 0, left + scaledDim.width, scaledDim.height);
			}
		}
		super.paintContent(buffer);
	}

	@Override
	public final int getTypeCode() {
		return 118;
	}

	@Override
	protected final boolean isUnbounded() {
		return false;
	}

	@Override
	protected final Player createPlayer(final PlayerView view, final String trackTag) {
		final Clip track = (Clip) findMatch(this, 97, true);
		// The type-115 index, or -1 if there is none, becomes the player mode; the track index is
		// -1 when no type-97 clip is found.
		final int flags2 = indexOf(this, 115);
		final Player player = new AudioFocusProcessor(view.createLayout(), view.root.getMarkerBar(), view.createMarkerBar(), this.container.trackView.host.dispatcher.session.getWorkspace().getEditorPane().getTimeline(), trackTag, false, super.getFile().getAbsolutePath(), true, super.label, track != null, (track == null) ? null : track.label);
		player.setOffset(this.index2);
		player.setTrackIndex((track == null) ? -1 : track.index2);
		player.setMode(flags2);
		return player;
	}
}
