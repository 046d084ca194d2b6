/*
 * A TrackView whose clip-track setup adds a PlayerPanel wrapping a PlaceholderGroup placed at
 * -100, then the group itself, and clears every flag through ViewHelper.
 */
package lib;

public class ClipGroup extends TrackView {

	public ClipGroup(final MediaTrack body, final StringTable z) {
		super(body, z, null);
	}

	@Override
	protected final void addClipTrack(final StringTable z, final Layer f) {
		final PlaceholderGroup j = new PlaceholderGroup(this, z);
		j.setPosition(-100, -1, true);

		final PlayerPanel playerPanel = new PlayerPanel(j, z);
		this.add(playerPanel, -1);
		this.add(j, -1);
		ViewHelper.setAllFlags(this, false, false);
	}
}
