/*
 * Builds the header strip for one timeline track and handles every control on it and on its
 * settings popup through a single listener method. The strip holds a monospaced label, two
 * toggles, an edit button and a settings button; the label shows the track's first clip width, "+"
 * when the track starts at the previous track's width, or "0" for a placeholder group. The
 * settings button builds a popup each time it is pressed, and each of its controls carries the
 * popup in its tag so that onEvent can close it. All instances share one static activePanel, which
 * the edit button switches, tinting its own icon and restoring the icon of the panel it replaces.
 */
package lib;

import java.io.File;

public class PlayerPanel extends FocusContainer
	implements EventListener
{
	/**
	 * Holds the panel whose edit button was pressed last; every instance reads and replaces it, so
	 * only one main button is tinted at a time.
	 */
	private static PlayerPanel activePanel = null;

	/**
	 * Each constant serves as an event code passed back to onEvent, and most also act as
	 * StringTable keys, with the next integer used for a tooltip or second text, as with TIMEAP
	 * and TIMEAP + 1.
	 */
	private static final int LABELSIZE = 500;
	private static final int MAINBUTTON = 503;
	private static final int SHADOW = 501;
	private static final int GLOW = 502;
	private static final int UP0 = 511;
	private static final int DOWN0 = 513;
	private static final int UP1 = 515;
	private static final int DOWN1 = 517;
	private static final int REMOVE = 1214;
	private static final int DELETE = 520;
	private static final int MARKA = 521;
	private static final int MARKB = 523;
	private static final int DURATION = 525;
	private static final int REMOVECLIPS = 1212;
	private static final int TIMEAP = 550;
	private static final int TIMEBP = 552;
	private static final int TIMEDP = 554;
	private static final int APPLY = 556;


	private final TimelineTrack model;

	/**
	 * The order of the adds fixes the child indexes used elsewhere: getChild(0) is read as the
	 * label and getChild(3) as the main button, so inserting a control earlier would break
	 * refreshLabel, isMarked, resetControls and getMainButton.
	 */
	protected PlayerPanel(TimelineTrack host, StringTable st)
	{
		layout = new FlexLayout((byte) 1);
		model = host;
		TextLabel pi;
		PlayerPanel p = this;
		(pi = new TextLabel()).style.setFontNotified("Monospaced", -1, -1);
		pi.setToolTip(st.getString(LABELSIZE, null));
		p.add(pi, -1);
		// Must follow the add above, since refreshLabel reads the label back as child 0.
		p.refreshLabel();
		ImageLabel b;
		(b = FontLoader.addToggleButton(p, st, "padlock.png", p, "lock.png", false, SHADOW)).scaleType = 5;
		b.setRatio(.8f, .8f);
		(b = FontLoader.addToggleButton(p, st, "eye-off.png", p, "eye-on.png", true, GLOW)).scaleType = 5;
		b.setRatio(.8f, .8f);
		(b = FontLoader.addButton(p, st, "edit.png", p, MAINBUTTON)).scaleType = 5;
		b.setRatio(.8f, .8f);
		(b = FontLoader.addButton(p, st, "settings.png", p, MAINBUTTON + 1)).scaleType = 5;
		b.setRatio(.8f, .8f);
	}
	public final void refreshLabel()
	{
		FontBuilder st = (FontBuilder) getChild(0);
		if(model instanceof PlaceholderGroup)
			st.withName("0");
		else
		{
			TrackView model = this.model.trackView;
			MediaTrack t = model.host;
			// The i > 0 test skips the first track, which has no previous track to compare with;
			// for example, if the previous track's first clip has width 120 and this track starts
			// at 120, the label reads "+".
			int i = t.indexOf(model), n = this.model.getStart();
			if(i > 0 &&
				((TypeEntry) t.getItem(i - 1).getBody().getClip(0)).width == n)
				st.withName("+");
			else
				st.withName(Integer.toString(((TypeEntry) this.model.getClip(0)).width));
		}
	}
	/**
	 * True only when refreshLabel last wrote "+", that is, when this track starts where the
	 * previous one's width ends.
	 */
	public final boolean isMarked()
	{
		return "+".equals(((FontBuilder) getChild(0)).describe());
	}
	public final void resetControls()
	{
		((ImageButton) getChild(3)).fire(0, -1, -1);
	}
	private ImageLabel getMainButton()
	{
		return (ImageButton) getChild(3);

	}
	/**
	 * Builds the settings popup for the selected clip: a header, four move buttons, a width
	 * selector, remove and mark buttons, three time editors, an apply button and a close button,
	 * then shows it anchored at f.
	 */
	private void releaseIfPressed(BaseWidget f)
	{
		PopupMenu p = new PopupMenu();
		StringTable st = model.trackView.host.dispatcher.resources;
		Layer c = model.selectedClip;
		TextLabel t;
		// Clips get a label with their index and tag plus a descriptor tooltip; other layers show
		// only their file extension and index.
		if(c instanceof Clip)
		{
			Clip c2 = (Clip) c;
			p.add((new TextLabel()).setTextAndRefresh(
					c2.label + " @ " +
					((Clip) c).index2 + "." + c2.tag, true, true)
				.setToolTip(c2.getDescriptor()), -1);
		}
		else
			p.add((new TextLabel()).setTextAndRefresh(
				FileUtils.getExtension(c.getFile().getName()) + "@" + c.index,
				true, true), -1);
		ImageButton up0, down0, up1, down1;
		(up0 = FontLoader.addButton(this, st, "play-up.png", p, UP0, UP0 + 1)).tag = p;
		(down0 = FontLoader.addButton(this, st, "play-down.png", p, DOWN0, DOWN0 + 1)).tag = up0.tag;
		(up1 = FontLoader.addButton(this, st, "play-up.png", p, UP1, UP1 + 1)).tag = up0.tag;
		(down1 = FontLoader.addButton(this, st, "play-down.png", p, DOWN1, DOWN1 + 1)).tag = up0.tag;
		TrackView model = this.model.trackView,
			m1 = model.host.getPrevious(model),
			m2 = model.host.getNext(model);
		// The up buttons are hidden when there is no previous track or when the selected clip
		// cannot take the kind of that track's first clip; the down buttons follow the same rule
		// for the next track.
		if(m1 == null || !c.supportsKind(m1.getBody().getClip(0).getTypeCode()))
		{
			up0.setVisibleAndRefresh(false, false, false);
			up1.setVisibleAndRefresh(false, false, false);
		}
		if(m2 == null || !c.supportsKind(m2.getBody().getClip(0).getTypeCode()))
		{
			down0.setVisibleAndRefresh(false, false, false);
			down1.setVisibleAndRefresh(false, false, false);
		}
		ValuedSelect t1 = new ValuedSelect();
		int i = model.host.indexOf(model), n = model.host.childCount();
		// Collects one entry per distinct width among compatible tracks; the indexOf check drops
		// repeats, so two tracks of width 64 give a single "64" item.
		for(int i2 = 0; i2 < n; ++i2)
		{
			Layer c1 = model.host.getItem(i2).getBody().getClip(0);
			if(!c.supportsKind(c1.getTypeCode()))
				continue;
			String n1 = Integer.toString(((TypeEntry) c1).width),
				n3 = c1.getFile().getName();
			if(t1.indexOf(n1) < 0)
			{
				t1.addItem(n1, n3);
				if(((TypeEntry) c1).width == ((TypeEntry) c).width)
					t1.selectIndex(t1.size() - 1, false, false);
				else if(((TypeEntry) c1).width > ((TypeEntry) c).width &&
							(!model.getHeader().isMarked() &&
							(i + 1 >= n || !model.host.getItem(i + 1)
								.getHeader().isMarked())))
					t1.selectIndex(t1.size() - 1, false, false);
			}
		}
		// The last entry's text is the REMOVECLIPS string, which the DURATION case of onEvent
		// compares against to choose insertAfter instead of setWidth.
		t1.addItem(st.getString(REMOVECLIPS, null),
				st.getString(DURATION + 1, null));
		t1.selectIndex(t1.size() - 1, isMarked() ||
			this.model.childCount() > 1, false);
		t1.setSelectedName(st.getString(DURATION, null));
		t1.tag = up0.tag;
		t1.setListener(this, Integer.valueOf(DURATION));
		t1.setTextAndRefresh(Integer.toString(((TypeEntry) c).width), false, true);
		p.add(t1, -1);
		ImageButton b1;
		(b1 = FontLoader.addButton(this, st, "trash.png", p, REMOVE, DELETE)).tag = up0.tag;
		// Remove is shown only when this track holds more than one clip or its host holds more
		// than one track.
		b1.setVisibleAndRefresh(this.model.childCount() > 1 ||
			this.model.trackView.host.childCount() > 1, false, false);
		(b1 = FontLoader.addButton(this, st, "mark-a.png", p, MARKA, MARKA + 1)).tag = up0.tag;
		// Mark A is hidden when no panel is active or when this panel is the active one.
		if(activePanel == null || activePanel == this)
			b1.setVisibleAndRefresh(false, false, false);
		FontLoader.addButton(this, st, "mark-b.png", p, MARKB, MARKB + 1).tag = up0.tag;
		p.add(new DividerLine(1), -1);
		TimeEditor e;
		(t = new TextLabel()).setTextAndRefresh(st.getString(TIMEAP, null), true, true);
		t.setToolTip(st.getString(TIMEAP + 1, null));
		(e = new TimeEditor(null, null)).setTime(c.startTime, false);
		e.add(t, 0);
		p.add(e, -1);
		(t = new TextLabel()).setTextAndRefresh(st.getString(TIMEBP, null), true, true);
		t.setToolTip(st.getString(TIMEBP + 1, null));
		TimeEditor f1 = new TimeEditor(null, null);
		f1.setTime(c.trimStart, false);
		f1.add(t, 0);
		p.add(f1, -1);
		(t = new TextLabel()).setTextAndRefresh(st.getString(TIMEDP, null), true, true);
		t.setToolTip(st.getString(TIMEDP + 1, null));
		TimeEditor e2 = new TimeEditor(null, null);
		e2.setTime(c.limit, false);
		e2.add(t, 0);
		p.add(e2, -1);
		TextButton x;
		(x = new TextButton()).setTextAndRefresh(st.getString(APPLY, null), true, true);
		x.setToolTip(st.getString(APPLY + 1, null));
		x.setListener(this, Integer.valueOf(APPLY));
		// onEvent's APPLY case reads this array by position: popup, start editor, trim editor,
		// limit editor.
		x.tag = new Object[]{p, e, f1, e2};
		x.setAlignment(2);
		p.add(x, -1);
		(x = new TextButton()).setTextAndRefresh(st.getString(1204, null), true, true);
		// Code 0 only closes the popup.
		x.setListener(this, Integer.valueOf(0));
		x.tag = up0.tag;
		x.setAlignment(2);
		p.add(x, -1);
		p.showAt(f, 0, 1, true);
	}
	@Override
	public final void onEvent(int code, Object target, Object param)
	{
		PlayerPanel p = this;
		Button b = (TextLabel) target;
		// param must be an Integer; any code without a case reaches the default and throws
		// IllegalArgumentException.
		int code0 = (int) param;
		switch(code0)
		{
			case(0):
			{
				((PopupMenu) b.tag).close2(true);
				break;
			}

			case(SHADOW):
			{
				TimelineView2 z = ((TimelineView) p.model.trackView.host
					.parent).getOverlay().getLastView();
				boolean b1 = ((Toggleable) b).isEnabled();
				// The toggle state picks one of two dispatch codes, which is sent for every clip
				// in the track, walking from the last index to the first.
				int i = b1 ? -37 : -38;
				for(int i1 = p.model.childCount() - 1; i1 >= 0; --i1)
					z.dispatch(i, p.model.getClip(i1), b);
				break;
			}
			case(GLOW):
			{
				TimelineView2 z = ((TimelineView) p.model.trackView.host
					.parent).getOverlay().getLastView();
				boolean b1 = ((Toggleable) b).isEnabled();
				int i = b1 ? -39 : -40;
				for(int i1 = p.model.childCount() - 1; i1 >= 0; --i1)
					z.dispatch(i, p.model.getClip(i1), b);
				break;
			}
			case(MAINBUTTON):
			{
				int v = p.model.trackView.host.dispatcher
					.listPanel.style.colorNormal;
				// Switching panels first restores the old panel's button from the file and radii
				// saved in its tag, flushing the tinted picture, then saves this button's file and
				// radii and zeroes its radii before tinting it with the list panel's normal color.
				if(activePanel != p)
				{
					if(activePanel != null)
					{
						ImageLabel l;
						Picture m = (l = activePanel.getMainButton()).getImage();
						l.setImage((Picture) null, true);
						m.flush();
						Object[] o = (Object[]) l.tag;
						l.setImageFile((File) o[0]);
						l.shadowRadius = (int) o[1];
						l.glowRadius = (int) o[2];
						l.tag = null;
					}
					activePanel = p;
					ImageLabel l = p.getMainButton();
					// A button that is not active should carry no saved tag, since the restore
					// step above nulls it.
					assert(l.tag == null);
					l.tag = new Object[]{l.imageFile,
						l.shadowRadius, l.glowRadius};
					l.shadowRadius = l.glowRadius = 0;
					synchronized(l) // the window's painting releases the image of a file after drawing it
					{
					PictureLoader r2 = (PictureLoader) l.getImage();
					PictureLoader r3 = r2;
					int i = v;
					PictureLoader r0;
					int[] a = (r0 = r2).copyPixels(null, true),
						wh = a;
					ColorRange.apply(a, a.length, i, wh);
					// The tinted pixels are written back only when the image has no alpha channel.
					if(!r0.hasAlpha())
						r0.fromPixels(wh);
					l.setImageFile(null).setImage(r3, false);
					}
				}
				// Runs on every press, even when this panel was already active, so the player
				// always shows the current selected clip.
				p.model.trackView.host.dispatcher.session.getWorkspace().getPanelOne()
					.getTrackView().getPlayerView().setMedia(p.model.selectedClip, b);
				break;
			}
			case(MAINBUTTON + 1):
			{
				p.releaseIfPressed(b);
				break;
			}


			case(UP0):
			{
				((PopupMenu) b.tag).close2(true);
				p.model.trackView.host.moveEarlier(p.model.trackView);
				ProjectFile.markDirty();
				break;
			}
			case(DOWN0):
			{
				// Unlike the other popup actions, this case tolerates a null tag before closing.
				if(b.tag != null)
					((PopupMenu) b.tag).close2(true);
				p.model.trackView.host.moveLater(p.model.trackView);
				ProjectFile.markDirty();
				break;
			}
			case(UP1):
			{
				((PopupMenu) b.tag).close2(true);
				p.model.selectedClip.onAttach();
				ProjectFile.markDirty();
				break;
			}
			case(DOWN1):
			{
				((PopupMenu) b.tag).close2(true);
				p.model.selectedClip.onDetach();
				ProjectFile.markDirty();
				break;
			}

			case(REMOVE):
			{
				((PopupMenu) b.tag).close2(true);
				Layer t = p.model.selectedClip;
				TextLabel l = (TextLabel) b;
				Layer c = t;
				// Placeholder-only tracks remove the clip at once; otherwise a confirmation menu
				// is shown, and markDirty below runs in both cases, before any confirmation.
				if(t.container.trackView.host.isPlaceholderOnly())
					c.remove();
				else
				{
					StringTable st = c.container.trackView
						.host.dispatcher.resources;
					PopupMenu.createMenuWithActions(FontLoader.getCaption(l),
						st.getString(REMOVE, null) +
							' ' + c.getFile().getName(),
						new NameMatchCallback(c),
						st.getString(1201, null),
						st.getString(1201, null),
						st.getString(1202, null)).
							showAt(c, -1, -1, false);
				}
				ProjectFile.markDirty();
				break;
			}

			case(MARKA):
			{
				((PopupMenu) b.tag).close2(true);
				p.model.selectedClip.visit(
					p.model.trackView.host.dispatcher.session
					.getWorkspace().getPanelOne().getTrackView()
					.getPlayerView().root.getMarkerBar());
				ViewHelper.repaint((Button) p.model.trackView.host.dispatcher.session
					.getWorkspace().getPanelOne().getTrackView()
						.getPlayerView().root.getMarkerBar(), (Rect) null);
				break;
			}
			case(MARKB):
			{
				((PopupMenu) b.tag).close2(true);
				Layer l = p.model.selectedClip;
				l.entries.copy2();
				l.propagateLayout(l, null);
				// The marker bar is cleared only when this panel is the active one.
				if(activePanel == p)
					p.model.trackView.host.dispatcher.session
						.getWorkspace().getPanelOne().getTrackView()
						.getPlayerView().root.getMarkerBar().clear(true);
				break;
			}

			case(APPLY):
			{
				Object[] o = (Object[]) b.tag;
				((PopupMenu) o[0]).close2(true);
				TimeEditor b1 = (TimeEditor) o[1],
					c1 = (TimeEditor) o[2],
					d = (TimeEditor) o[3];
				Layer e1 = p.model.selectedClip;
				StringTable s = p.model.trackView.host.dispatcher
					.resources;
				// Rejects a trim start at or after the limit, for example trim 5 and limit 5,
				// before confirmChange runs; the popup is already closed when this throws.
				if(c1.parseTime() >= d.parseTime())
					throw new IllegalArgumentException(c1.formatTime()
						+ " " + s.getString(1209, null) +
						" " + d.formatTime());
				e1.confirmChange(b1.parseTime(),
					c1.parseTime(), d.parseTime(), true);
				break;
			}

			case(DURATION):
			{
				((PopupMenu) b.tag).close2(true);
				String o = ((TextSelector) b).describe();
				MediaTrack t = p.model.trackView.host;
				StringTable st = t.dispatcher.resources;
				String n = st.getString(REMOVECLIPS, null);
				// Choosing the REMOVECLIPS entry inserts the selected clip after this track; any
				// other choice is parsed as a width, and text that is not an integer makes
				// parseInt throw.
				if(o.equals(n))
					t.insertAfter(p.model.selectedClip, p.model.trackView);
				else
					p.model.selectedClip.setWidth(Integer.parseInt(o), true);
				break;
			}

			default:
				throw new IllegalArgumentException(
					Integer.toString((int) param));
		}
	}
}
