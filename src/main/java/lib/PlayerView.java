/*
 * The player control strip: a TimeEditor tied to the marker bar, image buttons and a playback
 * speed chooser, each tagged with an integer id that onEvent switches on. setMedia swaps the
 * current file, rebuilds the marker bar from the file and the scroll bar's marks, and shows or
 * hides controls from the file's flags. Ids not fully handled here go to the current file's
 * accumulate. Visibility always changes for this strip, the host panel and the marker bar
 * together.
 */
package lib;

public class PlayerView extends FocusContainer implements EventListener {

	private final StringTable resources;
	public final PlayerRoot root;
	private final ChannelAddPanel host;
	public TypeEntry currentFile;

	public PlayerView(PlayerRoot d, ChannelAddPanel h, StringTable t) {
		layout = new FlexLayout((byte) 4);

		root = d;
		host = h;
		resources = t;

		// Added first so that PlayerRoot.onMarkerUpdate finds the TimeEditor at getChild(0); the
		// forwarder copies parsed times onto the marker bar.
		add(new TimeEditor(new EventForwarder(), d.getMarkerBar()), -1);

		ImageButton button;
		add(new Spacer().setPreferredSize(6, 1, true), -1);

		FontLoader.addButton(this, resources, "full-view.png", this, 302);
		FontLoader.addToggleButton(this, resources, "audio-off.png", this,
			"audio-on.png", true, 318);
		FontLoader.addButton(this, resources, "play-start.png", this, 301);

		// Hold-to-seek buttons are configured here and added directly
		FontLoader.configureButton(button = new HoldSeekButton(), 0,
			"play-flip.png", resources, '\n', 303);
		// onEvent receives 303 as the user data and, having no local case for it, passes it to the
		// current file.
		button.setListener(this, Integer.valueOf(303));
		add(button, -1);

		FontLoader.addToggleButton(this, resources, "play-circled.png", this,
			"pause-circled.png", false, 304);

		FontLoader.configureButton(button = new HoldSeekButton(), 0, "play.png",
			resources, '\n', 305);
		button.setListener(this, Integer.valueOf(305));
		add(button, -1);

		FontLoader.addButton(this, resources, "mark-a.png", this, 306);
		FontLoader.addButton(this, resources, "mark-b.png", this, 307);
		FontLoader.addButton(this, resources, "cut.png", this, 308);

		FontLoader.addButton(this, resources, "to-right.png", this, 311);

		ValueAttribute valueAttribute;
		add(new Spacer().setPreferredSize(5 +1, 1, true), -1);

		// Playback speed choices
		valueAttribute = new ValueAttribute();
		valueAttribute.setCaption(resources.getString(313, null));
		// Each choice stores its speed factor as a Float, so "1/4" holds 0.25.
		valueAttribute.addAttributeValue("1/10", null, true, Float.valueOf(1.0F / 10.0F));
		valueAttribute.addAttributeValue("1/4", null, true, Float.valueOf(1.0F / 4.0F));
		valueAttribute.addAttributeValue("1/2", null, true, Float.valueOf(1.0F / 2.0F));
		valueAttribute.addAttributeValue("1.0", null, true, Float.valueOf(1.0F));
		valueAttribute.addAttributeValue("1.5", null, true, Float.valueOf(1.5F));
		valueAttribute.addAttributeValue("2.0", null, true, Float.valueOf(2.0F));
		valueAttribute.addAttributeValue("4.0", null, true, Float.valueOf(4.0F));
		valueAttribute.setTextAndRefresh("1.0", true, true);
		valueAttribute.setListener(this, 313);
		add(valueAttribute, -1);

		// Hidden until setMedia is given a file.
		setVisibleAndRefresh(false, false, false);
	}

	@Override
	public final FocusContainer setVisibleAndRefresh(boolean visible, boolean layout, boolean propagate) {
		// The layout and propagate arguments are not used: the strip, the host if present and the
		// marker bar switch together, and the superclass call always passes true for both.
		ViewHelper.setVisibleAndRefresh(this, visible, true);
		if (host != null) {
			ViewHelper.setVisibleAndRefresh(host, visible, true);
		}
		root.getMarkerBar().setVisibleAndRefresh(visible, false, true);
		super.setVisibleAndRefresh(visible, true, true);
		return this;
	}

	public final void setMedia(TypeEntry file, Button clickedButton) {
		// The same file again, including null twice, does nothing, so codes -35 and -34 are sent
		// only on real changes.
		if (currentFile == file) {
			return;
		}

		if (currentFile != null) {
			// Before the old file is dropped, the toggle with id 304 is set back to its primary
			// state and the old file receives code -35.
			createMarkerBar().setSecondaryOnly(false);
			currentFile.accumulate(-35, this, clickedButton);
		}

		currentFile = file;
		MarkerBar markers;
		(markers = root.getMarkerBar()).clear(false);
		if (file == null) {
			markers.setMaxAndReset(0);
			setVisibleAndRefresh(false, false, false);
		} else {
			markers.setMaxAndReset(file.getSpan());
			file.accept(markers);

			markers.marks.copy2().putAll(root.window.scrollBar.getMarkerBar().marks);
			if (host != null) {
				host.layoutItems((Layer) file);
			}
			setVisibleAndRefresh(true, false, false);
			// Files of type 95 skip the flag-driven visibility of the 318 toggle and of the
			// buttons 308, 301, 303 and 305.
			if ((currentFile.getTypeCode() == 95) == false) {
				getLayout().setVisibleAndRefresh(file.isHidden(), false, false);
				((ImageButton) getChild(FontLoader.indexOfChild(this, Integer.valueOf(308))))
					.setVisibleAndRefresh(file.isFixed(), false, false);
				((ImageButton) getChild(FontLoader.indexOfChild(this, Integer.valueOf(301))))
					.setVisibleAndRefresh(file.isVisible(), false, false);
				((ImageButton) getChild(FontLoader.indexOfChild(this, Integer.valueOf(303))))
					.setVisibleAndRefresh(file.isVisible(), false, false);
				((ImageButton) getChild(FontLoader.indexOfChild(this, Integer.valueOf(305))))
					.setVisibleAndRefresh(file.isVisible(), false, false);
			}
			// The new file receives code -34 only after the strip is shown.
			file.accumulate(-34, this, clickedButton);
		}
	}

	@Override
	public final void onFocusGained() {
		try {
			// Any exception here is caught, so super.onFocusGained still runs.
			if (currentFile != null) {
				currentFile.accumulate(Integer.MIN_VALUE, this, null);
			}
			if (root.window.scrollBar.overlay != null) {
				ViewHelper.getRootWindow(root.window.scrollBar).refresh();
			}
			AudioFocusProcessor.releaseFocusMode();
		} catch (Exception exception) {
			assert false;
		}
		super.onFocusGained();
	}

	public final void toggleLayout() {
		// Lets the current file visit the marker bar after a mark change; currentFile must not be
		// null.
		currentFile.visit(root.getMarkerBar());
	}

	public final OverlayLayer createLayout() {
		return root.getLayout().getStatsView();
	}

	public final FileToggleWidget createMarkerBar() {
		// Finds the toggle with id 304 by its id rather than by a fixed index.
		return (FileToggleWidget) getChild(FontLoader.indexOfChild(this, Integer.valueOf(304)));
	}

	public final FileToggleWidget getLayout() {
		return (FileToggleWidget) getChild(FontLoader.indexOfChild(this, Integer.valueOf(318)));
	}

	public final ImageButton getFullViewButton() {
		return (ImageButton) getChild(FontLoader.indexOfChild(this, Integer.valueOf(302)));
	}

	public final boolean hasSavedState() {
		// True while the 304 toggle is in its secondary state.
		return createMarkerBar().useSecondary;
	}

	public final boolean isAudioOn() {
		return getLayout().useSecondary;
	}

	@Override
	public final void onEvent(int type, Object src, Object user) {
		Button button;
		Integer value;
		button = (Button) src;
		value = (Integer) user;
		// Ids 302, 306 and 307 return after their local handling; ids 301 and 304 also reach the
		// file's accumulate below.
		switch (value) {
			case 301 :
				// Seeks to the bar's minimum.
				root.getMarkerBar().setValueNow(root.getMarkerBar().min);
				break;
			case 302 :
				root.toggleLayout();
				return;
			case 304 :
				// With exclusive audio focus, the enabled 304 toggle forces the visible 318 toggle
				// into its secondary state.
				if (AudioFocusProcessor.isExclusiveFocus() && ((Toggleable) button).isEnabled()
					&& getLayout().visible) {
					getLayout().setSecondaryOnly(true);
				}
				break;
			case 306 : {
				// Toggle marker A
				if (root.getMarkerBar().hasCurrentValue(-5452717)) {
					root.getMarkerBar().removeCurrentValue(Integer.valueOf(-5452717));
				} else {
					root.getMarkerBar().addCurrentValue(Integer.valueOf(-5452717));
				}
				toggleLayout();
				return;
			}
			case 307 : {
				// Toggle marker B
				if (root.getMarkerBar().hasCurrentValue(-13792021)) {
					root.getMarkerBar().removeCurrentValue(Integer.valueOf(-13792021));
				} else {
					root.getMarkerBar().addCurrentValue(Integer.valueOf(-13792021));
				}
				toggleLayout();
				return;
			}
		}
		// Every other id, for example 303, 305, 308, 311, 313 or 318, goes straight to the file;
		// currentFile must be set.
		currentFile.accumulate(value.intValue(), this, button);
	}
}
