package lib;

import java.io.File;

public class PlayerPanel extends FocusContainer
	implements EventListener
{
	private static PlayerPanel activePanel = null;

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

	protected PlayerPanel(TimelineTrack host, StringTable st)
	{
		layout = new FlexLayout((byte) 1);
		model = host;
		TextLabel pi;
		PlayerPanel p = this;
		(pi = new PlayerItem()).style.setFamily("Monospaced", -1, -1);
		pi.setText(st.getString(LABELSIZE, null));
		p.add(pi, -1);
		p.refreshLabel();
		ImageLabel b;
		(b = FontLoader.create(p, st, "padlock.png", p, "lock.png", false, SHADOW)).scaleType = 5;
		b.setRatio(.8f, .8f);
		(b = FontLoader.create(p, st, "eye-off.png", p, "eye-on.png", true, GLOW)).scaleType = 5;
		b.setRatio(.8f, .8f);
		(b = FontLoader.create(p, st, "edit.png", p, MAINBUTTON)).scaleType = 5;
		b.setRatio(.8f, .8f);
		(b = FontLoader.create(p, st, "settings.png", p, MAINBUTTON + 1)).scaleType = 5;
		b.setRatio(.8f, .8f);
	}
	public final void refreshLabel()
	{
		FontBuilder st = (FontBuilder) getChild(0);
		if(model instanceof PlaceholderGroup)
			st.withName("0");
		else
		{
			TrackView model = this.model.host;
			MediaTrack t = model.host;
			int i = t.indexOf(model), n = this.model.getStart();
			if(i > 0 &&
				((Clip) t.getItem(i - 1).getBody().get(0)).length == n)
				st.withName("+");
			else
				st.withName(Integer.toString(((Clip) this.model.getClip(0)).length));
		}
	}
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
	private void releaseIfPressed(BaseWidget f)
	{
		PopupMenu p = new PopupMenu();
		StringTable st = model.host.host.project.enabled;
		Layer c = model.clip;
		TextLabel t;
		if(c instanceof LabeledClip)
		{
			LabeledClip c2 = (LabeledClip) c;
			p.add((new PlayerItem()).setTextAndRefresh(
					c2.label + " @ " +
					((Clip) c).offset + "." + c2.tag, true, true)
				.setText(c2.description), -1);
		}
		else
			p.add((new TextLabel()).setTextAndRefresh(
				FileUtils.getExtension(c.getFile().getName()) + "@" + ((Clip) c).offset,
				true, true), -1);
		ImageButton up0, down0, up1, down1;
		(up0 = FontLoader.create(this, st, "play-up.png", p, UP0, UP0 + 1)).tag = p;
		(down0 = FontLoader.create(this, st, "play-down.png", p, DOWN0, DOWN0 + 1)).tag = up0.tag;
		(up1 = FontLoader.create(this, st, "play-up.png", p, UP1, UP1 + 1)).tag = up0.tag;
		(down1 = FontLoader.create(this, st, "play-down.png", p, DOWN1, DOWN1 + 1)).tag = up0.tag;
		TrackView model = this.model.host,
			m1 = model.host.getPrevious(model),
			m2 = model.host.getNext(model);
		if(m1 == null || !c.accepts(m1.getBody().get(0).getTypeCode()))
		{
			up0.setEnabled2(false, false, false);
			up1.setEnabled2(false, false, false);
		}
		if(m2 == null || !c.accepts(m2.getBody().get(0).getTypeCode()))
		{
			down0.setEnabled2(false, false, false);
			down1.setEnabled2(false, false, false);
		}
		MediaLabel t1 = new MediaLabel();
		int i = model.host.indexOf(model), n = model.host.childCount();
		for(int i2 = 0; i2 < n; ++i2)
		{
			Layer c1 = model.host.getItem(i2).getBody().get(0);
			if(!c.accepts(c1.getTypeCode()))
				continue;
			String n1 = Integer.toString(((Clip) c1).length),
				n3 = c1.getFile().getName();
			if(t1.indexOfName(n1) < 0)
			{
				t1.addItem(n1, n3);
				if(((Clip) c1).length == ((Clip) c).length)
					t1.selectIndex(t1.size() - 1, false);
				else if(((Clip) c1).length > ((Clip) c).length &&
							(!model.getHeader().isMarked() &&
							!model.host.getItem(i + 1)
								.getHeader().isMarked()))
					t1.selectIndex(t1.size() - 1, false);
			}
		}
		t1.addItem(st.getString(REMOVECLIPS, null),
				st.getString(DURATION + 1, null));
		t1.selectIndex(t1.size() - 1, isMarked() ||
			this.model.childCount() > 1);
		t1.setSelectedName(st.getString(DURATION, null));
		t1.tag = up0.tag;
		t1.setListener(this, Integer.valueOf(DURATION));
		t1.setTime(Integer.toString(((Clip) c).length), false, true);
		p.add(t1, -1);
		ImageButton b1;
		(b1 = FontLoader.create(this, st, "trash.png", p, REMOVE, DELETE)).tag = up0.tag;
		b1.setEnabled2(this.model.childCount() > 1 ||
			this.model.host.host.childCount() > 1, false, false);
		(b1 = FontLoader.create(this, st, "mark-a.png", p, MARKA, MARKA + 1)).tag = up0.tag;
		if(activePanel == null || activePanel == this)
			b1.setEnabled2(false, false, false);
		FontLoader.create(this, st, "mark-b.png", p, MARKB, MARKB + 1).tag = up0.tag;
		p.add(new Separator(1), -1);
		TimeEditor e;
		(t = new PlayerItem()).setTextAndRefresh(st.getString(TIMEAP, null), true, true);
		t.setText(st.getString(TIMEAP + 1, null));
		(e = new TimeEditor(null, null)).setValue(c.position, false);
		e.add(t, 0);
		p.add(e, -1);
		(t = new PlayerItem()).setTextAndRefresh(st.getString(TIMEBP, null), true, true);
		t.setText(st.getString(TIMEBP + 1, null));
		TimeEditor f1 = new TimeEditor(null, null);
		f1.setValue(c.start, false);
		f1.add(t, 0);
		p.add(f1, -1);
		(t = new PlayerItem()).setTextAndRefresh(st.getString(TIMEDP, null), true, true);
		t.setText(st.getString(TIMEDP + 1, null));
		TimeEditor e2 = new TimeEditor(null, null);
		e2.setValue(c.end, false);
		e2.add(t, 0);
		p.add(e2, -1);
		TextButton x;
		(x = new TextButton()).setTextAndRefresh(st.getString(APPLY, null), true, true);
		x.setText(st.getString(APPLY + 1, null));
		x.setListener(this, Integer.valueOf(APPLY));
		x.tag = new Object[]{p, e, f1, e2};
		x.setAlignment(2);
		p.add(x, -1);
		(x = new TextButton()).setTextAndRefresh(st.getString(1204, null), true, true);
		x.setListener(this, Integer.valueOf(0));
		x.tag = up0.tag;
		x.setAlignment(2);
		p.add(x, -1);
		p.showFrom(f, 0, 1, true);
	}
	@Override
	public final void onEvent(int code, Object target, Object param)
	{
		PlayerPanel p = this;
		Button b = (TextLabel) target;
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
				TimelineView2 z = ((TimelineView) p.model.host.host
					.timeline).getOverlay().getDispatcher();
				boolean b1 = ((Toggleable) b).isEnabled();
				int i = b1 ? -37 : -38;
				for(int i1 = p.model.childCount() - 1; i1 >= 0; --i1)
					z.dispatch(i, p.model.getClip(i1), b);
				break;
			}
			case(GLOW):
			{
				TimelineView2 z = ((TimelineView) p.model.host.host
					.timeline).getOverlay().getDispatcher();
				boolean b1 = ((Toggleable) b).isEnabled();
				int i = b1 ? -39 : -40;
				for(int i1 = p.model.childCount() - 1; i1 >= 0; --i1)
					z.dispatch(i, p.model.getClip(i1), b);
				break;
			}
			case(MAINBUTTON):
			{
				int v = p.model.host.host.project
					.channels.frameSetting.tint;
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
					assert(l.tag == null);
					l.tag = new Object[]{l.imageFile,
						l.shadowRadius, l.glowRadius};
					l.shadowRadius = l.glowRadius = 0;
					PictureLoader r2 = (PictureLoader) l.getImage();
					PictureLoader r3 = r2;
					int i = v;
					PictureLoader r0;
					int[] a = (r0 = r2).copyPixels(null, true),
						wh = a;
					ColorRange.apply(a, a.length, i, wh);
					if(!r0.hasAlpha())
						r0.fromPixels(wh);
					l.setImageFile(null).setImage(r3, false);
				}
				p.model.host.host.project.editor.getPreviewView().getFileView()
					.getImageView().getSelection().setSelected(p.model.clip, b);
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
				p.model.host.host.moveEarlier(p.model.host);
				ProjectFile.markDirty();
				break;
			}
			case(DOWN0):
			{
				if(b.tag != null)
					((PopupMenu) b.tag).close2(true);
				p.model.host.host.moveLater(p.model.host);
				ProjectFile.markDirty();
				break;
			}
			case(UP1):
			{
				((PopupMenu) b.tag).close2(true);
				p.model.clip.popLeading();
				ProjectFile.markDirty();
				break;
			}
			case(DOWN1):
			{
				((PopupMenu) b.tag).close2(true);
				p.model.clip.popTrailing();
				ProjectFile.markDirty();
				break;
			}

			case(REMOVE):
			{
				((PopupMenu) b.tag).close2(true);
				Layer t = p.model.clip;
				TextLabel l = (TextLabel) b;
				Layer c = t;
				if(t.owner.isActive())
					c.jumpTo();
				else
				{
					StringTable st = c.track.host
						.host.project.enabled;
					PopupMenu.confirm(FontLoader.getLabel(l),
						st.getString(REMOVE, null) +
							' ' + c.getValue(),
						new NameMatchCallback(c),
						st.getString(1201, null),
						st.getString(1201, null),
						st.getString(1202, null)).
							showFor(c);
				}
				ProjectFile.markDirty();
				break;
			}

			case(MARKA):
			{
				((PopupMenu) b.tag).close2(true);
				p.model.clip.setMark(
					p.model.host.host.project
					.editor.getPreviewView().getFileView()
					.getImageView().getPicture());
				p.model.host.host.project
					.editor.getPreviewView().getFileView()
						.getImageView().getSelection().releaseAll();
				break;
			}
			case(MARKB):
			{
				((PopupMenu) b.tag).close2(true);
				Clip l = p.model.clip;
				l.mask.clear();
				l.copyMark(l, null);
				if(activePanel == p)
					p.model.host.host.project
						.editor.getPreviewView().getFileView()
						.getImageView().getPicture().invalidate(true);
				break;
			}

			case(APPLY):
			{
				Object[] o = (Object[]) b.tag;
				((PopupMenu) o[0]).close2(true);
				TimeEditor b1 = (TimeEditor) o[1],
					c1 = (TimeEditor) o[2],
					d = (TimeEditor) o[3];
				Layer e1 = p.model.clip;
				StringTable s = p.model.host.host.project
					.enabled;
				if(c1.parseTime() >= d.parseTime())
					throw new IllegalArgumentException(c1.formatTime()
						+ " " + s.getString(1209, null) +
						" " + d.formatTime());
				e1.setTimes(b1.parseTime(),
					c1.parseTime(), d.parseTime(), true);
				break;
			}

			case(DURATION):
			{
				((PopupMenu) b.tag).close2(true);
				String o = ((TextSelector) b).describe();
				MediaTrack t = p.model.host.host;
				StringTable st = t.project.enabled;
				String n = st.getString(REMOVECLIPS, null);
				if(o.equals(n))
					t.reattachTo(p.model.clip, p.model.host);
				else
					p.model.clip.setCharAt(Integer.parseInt(o), true);
				break;
			}

			default:
				throw new IllegalArgumentException(
					Integer.toString((int) param));
		}
	}
}
