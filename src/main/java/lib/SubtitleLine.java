package lib;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class SubtitleLine extends TimedLineBase
{
	public SubtitleLine()
	{
		super();
	}
	
	@Override
	public final Button createWidget(StringTable strings, ParamId qual, Field field, Object base, Layer context, ActionDispatcher dispatcher) throws IllegalAccessException
	{
		switch(qual.id())
		{
			case 1206:
				if(((ScaledFrameItem)context).getFormat() == 3)
				{
					TextLabel button = new TextBox();
					button.setToolTip(strings.getString(10001032, null));
					if(StringUtils.isEmpty(this.text))
					{
						OverlayLayer surface = dispatcher.session.getWorkspace().getPanelOne().getTrackView().getLayout().getStatsView();
						this.formatFields = surface.getBaseChars();
						if(this.formatFields == null)
							throw new UnsupportedOperationException(strings.getString(10001033, null));
						SubtitleRenderer fragment;
						this.margins = (fragment = surface.getBaseLayer()) == null ? null : fragment.eventFormat;
						// The copy lets index 6 be replaced on each event without changing the
						// surface's own array.
						this.formatFields = this.formatFields.clone();
						button.setTextAndRefresh(new String(surface.getBaseChars()[6]).replace("\\N", "\n").replace("\\n", "\n"), true, true);
					}
					else button.setTextAndRefresh(this.text, true, true);
					return button;
				}
				return new PanelItem().setTextAndRefresh(strings.getString(1214, null), true, true)
						.setToolTip(strings.getString(10001034, null));
		}
		
		return super.createWidget(strings, qual, field, base, context, dispatcher);
	}
	
	@Override
	public final void addProperties(StringTable strings, FocusContainer container, GridLayout grid, Layer context, ActionDispatcher manager)
	{
		super.addProperties(strings, container, grid, context, manager);
		// A negative start time means the range is not set yet. It is then taken from the base
		// layer, or from the subtitle around the marker position.
		if(this.startTime < 0L)
		{
			ScaledFrameItem cfi = (ScaledFrameItem)context;
			if(cfi.getFormat() == 3)
			{
				OverlayLayer surface = manager.session.getWorkspace().getPanelOne().getTrackView().getLayout().getStatsView();
				SubtitleRenderer fragment = surface.getBaseLayer();
				this.startTime = fragment == null ? -1L : fragment.startTime;
				fragment = surface.getBaseLayer();
				this.endTime = fragment == null ? -1L : fragment.endTime;
			}
			else
			{
				this.startTime = manager.session.getWorkspace().getPanelOne().getTrackView().getMarkerBar().current;
				long[] entry = FFmpegSubtitleDecoder.findSubtitleRange(cfi.getFile(), cfi.index2, this.startTime);
				this.startTime = entry[0];
				this.endTime = entry[1];
			}
		}
		
		TimeEditor editor;
		// Each old cell leaves the container before its grid slot is replaced, so the container
		// never holds both.
		container.remove(grid.getItem(1, 0));
		
		(editor = new TimeEditor(null, null)).setTime(this.startTime, false);
		container.add(grid.setItem(1, 0, editor), -1);
		container.remove(grid.getItem(1, 1));
		
		(editor = new TimeEditor(null, null)).setTime(this.endTime, false);
		container.add(grid.setItem(1, 1, editor), -1);
	}
	
	@Override
	public final void applyValues(Container panel, Layer context, ActionDispatcher manager, boolean isGenerator)
	{
		GridLayout grid = (GridLayout)panel.layout;
		TimeEditor start = (TimeEditor)grid.getItem(1, 0),
			end = (TimeEditor)grid.getItem(1, 1);
		this.startTime = start.parseTime();
		this.endTime = end.parseTime();
		this.text = ((TextLabel)grid.getItem(1, 2)).describe();
	}
	
	@Override
	public final boolean handleEvent(Frame2 event, long time)
	{
		Frame2 n;
		// This returns true without rewriting when the event already has extra data or there is no
		// text or format. It returns false after the line is rebuilt.
		if((n = event).subtitleData != null && MathUtils.inRange(time, this.startTime, this.endTime))
		{
			n = event;
			if(n.extra != null)
				return true;
			
			if(StringUtils.isEmpty(this.text) || this.margins == null)
				return true;
			// Newlines are stored back as \N, the reverse of the conversion done when the box is
			// filled.
			this.formatFields[6] = this.text.replace("\n", "\\N").toCharArray();
			
			// Rebuilds the "Dialogue:" line, putting each field at its column of the format
			EventFormat format = this.margins;
			char[][] fields = this.formatFields;
			CharBuffer line = new CharBuffer();
			if(fields.length != 7)
				throw new IllegalArgumentException();
			line.ensureCapacity(fields[6].length + 128);
			line.append("Dialogue: ");
			for(int i = 0; i < format.start; i += 1)
				line.append("0,");
			line.append(fields[0]).append(',');
			// Each appendRepeat adds the empty columns between two filled ones, so the format
			// indices must rise from start to text. With start 1 and end 3 this gives "Dialogue:
			// 0,", fields[0], ",", one extra ",", then fields[1].
			line.appendRepeat(',', format.end - (format.start + 1));
			line.append(fields[1]).append(',');
			line.appendRepeat(',', format.style - (format.end + 1));
			if(fields[2] == null)
				line.append("Default");
			else line.append(fields[2]);
			line.append(',');
			line.appendRepeat(',', format.marginL - (format.style + 1));
			if(fields[3] == null)
				line.append('0');
			else line.append(fields[3]);
			line.append(',');
			line.appendRepeat(',', format.marginR - (format.marginL + 1));
			if(fields[4] == null)
				line.append('0');
			else line.append(fields[4]);
			line.append(',');
			line.appendRepeat(',', format.marginV - (format.marginR + 1));
			if(fields[5] == null)
				line.append('0');
			else line.append(fields[5]);
			line.append(',');
			line.appendRepeat(',', format.text - (format.marginV + 1));
			// The text goes last with no comma after it, so any commas inside it stay part of the
			// text.
			line.append(fields[6]);
			
			try
			{
				// Every Java platform must support UTF-8, so this catch is not expected to run.
				n.subtitleData = ByteBuffer.wrap(line.toString().getBytes("UTF-8"));
			}
			catch(UnsupportedEncodingException error)
			{
				throw SubtitleLine.<RuntimeException>sneakyThrow(error);
			}
			return false;
		}
		return false;
	}
	
	@Override
	public final void appendField(Field field, CharBuffer out, Object base, StringTable strings, ParamId qual)
	{
		switch(qual.id())
		{
			case 1221:
				Bytes.formatTime(this.startTime, ":", ".", out);
				return;
			case 1222:
				Bytes.formatTime(this.endTime, ":", ".", out);
				return;
			case 1206:
				if(this.text == null)
					out.append(strings.getString(1214, null));
				else out.append(this.text);
				return;
		}
		super.appendField(field, out, base, strings, qual);
	}
	
	/**
	Rethrows a checked exception without declaring it.
	*/
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
