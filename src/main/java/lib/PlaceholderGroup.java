/*
 * A track that holds no clips and shows only one padded check-text button, labelled with string
 * 1102 from the given table.
 */
package lib;

import java.io.File;

public final class PlaceholderGroup extends TimelineTrack {

	protected PlaceholderGroup(final ClipGroup body, final StringTable z) {
		super(body);
		this.layout = new FlexLayout((byte) 1);

		final CheckTextBoxButton button = new CheckTextBoxButton();
		final BaseWidget f = button;
		button.setTextAndRefresh(z.getString(1102, null), true, true);
		f.style.setColors(1193046, 0, 1193046, 0, 1193046, 0).setPadding(0, 0, 20, 20, true);

		this.add(f, -1);
	}

	/**
	 * Clip access and changes throw, while the queries below report an empty group: total duration
	 * 0, no clip count match, and no clip for any file.
	 */
	@Override
	public final Layer getClip(final int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void addClip(final Layer f) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void removeClip(final Layer f) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected final void releaseAll() { /* noop */ }

	@Override
	protected final long totalDuration(final Layer f) {
		return 0;
	}

	@Override
	public final boolean hasClipCount(final int limit2) {
		return false;
	}

	@Override
	public final Layer findClip(final File file) {
		return null;
	}
}
