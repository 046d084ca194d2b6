/*
 * Builds an export page whose grid holds video rows when the layer has a scaled clip, audio rows
 * when it has a matching clip, and an extra checkbox row. Codec selectors share one
 * CodecFormatHandler, which fills the option and format selectors placed after them. The file
 * format selector is then bound to the codec selectors through FileFormatHandler. populateDetails
 * checks the entered values against the track markers and queues a ClipExporter job.
 */
package lib;

public class EncoderSettings extends PanelBuilder
{
	private static final EventListener	fileFormatHandler=new FileFormatHandler(),
										codecFormatHandler=new CodecFormatHandler();

	/**	Select the first value of the stored list under the given key that the selector contains
	 */
	public static void selectDefaultOption(TextSelector sel, String key)
	{
		// Stored entries are tried in order and the first one the selector contains is selected.
		// If none match, or the array is empty, the selection is left as it was. A missing element
		// reads as "".
		JsonArray	arr=(JsonArray)ConfigStore.load(EncoderSettings.class, "app", key, JsonArray.class, null, true, false);
		int	stop=arr.size();

		for(int c=0;c<stop;++c)
		{
			int	idx;

			if((idx=sel.indexOf((String)arr.getOrDefault(c, "")))>=0)
			{
				sel.selectIndex(idx, false, false);
				return;
			}
		}
	}

	public static void addVideoSettings(ValueAttribute fmt, Container p, double fps, Dimension2 size, ActionDispatcher disp)
	{
		StringTable	data=disp.resources;
		GridLayout	lay2=(GridLayout)p.layout;
		TextLabel	lbl=new TextLabel().setTextAndRefresh(data.getString(6014, null), true, true);
		String[]	arr;

		{
			// The stored file format names are copied in their stored order; filling from the end
			// changes only the loop direction, not the result.
			JsonArray	list=(JsonArray)ConfigStore.getOrDefault("app", "encode_file_format", new JsonArray());
			int	num=list.size();

			arr=new String[num];
			while(--num>=0)
			{
				arr[num]=(String)list.getOrDefault(num, null);
			}
		}
		ExportSupport.addRangeLabels(p, data, size, -1, -1, arr);
		// The first TextSelector in p gets the stored file format default.
		selectDefaultOption(ViewHelper.findNthOfType(p, TextSelector.class, 0, 0), "file_format_default");

		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		// Every row follows one pattern: the label goes into column 0 of a new row, then the field
		// is placed in column 1 of that same last row.
		p.add(lay2.setItem(1, lay2.getRowCount()-1, new TextField((byte)3, (byte)0).setTextAndRefresh(Double.toString(fps), true, true)), -1);

		lbl=new TextLabel().setTextAndRefresh(data.getString(6013, null), true, true);	//Video codec
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, fmt.setListener(codecFormatHandler, 0)), -1);
		lbl=new TextLabel().setTextAndRefresh(data.getString(6039, null), true, true);
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, new ValueAttribute().setDefault("0", null)), -1);
		lbl=new TextLabel().setTextAndRefresh(data.getString(6017, null), true, true);	//Pixel format
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, new ValueAttribute()), -1);

		// This call comes only here because the handler finds the options and pixel format
		// selectors as the first and second ValueAttributes after fmt; any earlier, they would not
		// exist yet.
		codecFormatHandler.onEvent(0, fmt, 0);

		lbl=new TextLabel().setTextAndRefresh(data.getString(6015, null), true, true);
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, new ByteSizeField().setTextAndRefresh("2M", true, true)), -1);
	}

	static void addRateSettings(Container p, Layer g, ScaledClip inf, ActionDispatcher disp)
	{
		// Without a scaled clip no video rows are added.
		if(inf==null)
		{
			return;
		}

		ValueAttribute	fmt=new ValueAttribute();

		inf.applyTo(fmt, (Clip)g, true, true);
		// The clip's scale fills the frame rate field, and its source width and height give the
		// size.
		addVideoSettings(fmt, p, inf.scale, new Dimension2(inf.sourceWidth, inf.sourceHeight), disp);
	}

	public static void addAudioSettings(ValueAttribute fmt, Container p, int min, int fps, boolean div, ActionDispatcher disp)
	{
		StringTable	data=disp.resources;
		GridLayout	lay2=(GridLayout)p.layout;

		// div adds a divider line before the audio rows; populate sets it only when video rows
		// come first.
		if(div)
		{
			DividerLine	clk=new DividerLine(1);

			lay2.addItem(0, clk);
			p.add(clk, -1);
		}
		TextLabel	lbl=new TextLabel().setTextAndRefresh(data.getString(6026, null), true, true);
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, new TextField((byte)1, (byte)0).setTextAndRefresh(Integer.toString(min), true, true)), -1);
		lbl=new TextLabel().setTextAndRefresh(data.getString(6024, null), true, true);
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, new TextField((byte)2, (byte)0).setTextAndRefresh(Integer.toString(fps), true, true)), -1);
		lbl=new TextLabel().setTextAndRefresh(data.getString(6021, null), true, true);	//Audio codec
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, fmt.setListener(codecFormatHandler, 0)), -1);
		lbl=new TextLabel().setTextAndRefresh(data.getString(6039, null), true, true);
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, new ValueAttribute().setDefault("0", null)), -1);
		lbl=new TextLabel().setTextAndRefresh(data.getString(6025, null), true, true);	//Sample format
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, new ValueAttribute()), -1);
		// This call comes after both selectors it looks up by position have been added.
		codecFormatHandler.onEvent(0, fmt, 0);
		lbl=new TextLabel().setTextAndRefresh(data.getString(6023, null), true, true);
		lay2.addItem(0, lbl);
		p.add(lbl, -1);
		p.add(lay2.setItem(1, lay2.getRowCount()-1, new ByteSizeField().setTextAndRefresh("128K", true, true)), -1);
	}

	/**	Add the audio settings of the layer's audio clip, if it has one
	 */
	static void addFrameSettings(Container p, Layer g, boolean div, ActionDispatcher disp)
	{
		// The clip found with code 97 supplies the audio rows; its rows and columns values fill
		// the two numeric fields.
		Clip	inf=(Clip)TypeEntry.findMatch(g, 97, false);

		if(inf==null)
		{
			return;
		}

		ValueAttribute	fmt=new ValueAttribute();

		inf.applyTo(fmt, (Clip)g, true, true);
		addAudioSettings(fmt, p, inf.rows, inf.columns, div, disp);
	}

	/**	Link a file format selector to the corresponding codec selector
	 */
	public static void bindFileFormatHandler(Container p, boolean audio)
	{
		// Without the video block the positions below would not match. Counting from the file
		// format selector at 0, addVideoSettings adds the codec, options and pixel format
		// selectors, so 1 is the video codec and 4 the audio codec.
		if(!audio)
		{
			return;
		}

		ValueAttribute	fmt=ViewHelper.findNthOfType(p, ValueAttribute.class, 0, 0);
		ValueAttribute[]	opt=new ValueAttribute[2];

		if(audio)
		{
			opt[0]=(ValueAttribute)ViewHelper.findNthOfType(p, ValueAttribute.class, 1, 0);
			opt[1]=(ValueAttribute)ViewHelper.findNthOfType(p, ValueAttribute.class, 4, 0);
		}
		else
		{
			opt[0]=null;
			opt[1]=(ValueAttribute)ViewHelper.findNthOfType(p, ValueAttribute.class, 1, 0);
		}
		// FileFormatHandler receives this pair as its data: entry 0 is compared in mode 0, entry 1
		// in mode 1.
		fmt.setListener(fileFormatHandler, opt);
	}

	/** {@inheritDoc}
	 */
	@Override
	final int getIndex()
	{
		return 10009;
	}

	/** {@inheritDoc}
	 */
	@Override
	final void populate(Container p, ActionDispatcher disp, Layer g)
	{
		p.layout=new FlexLayout((byte)16);

		StringTable	data=disp.resources;
		ScaledClip	inf=(ScaledClip)TypeEntry.findMatch(g, 118, false);

		ExportSupport.addRadioItems(p, data, new ObjectList(), ExportSupport.toPageKey(10009), -1, (inf==null ? 10902 : -1));

		Container	box=new FocusContainer();

		p.add(box, -1);

		GridLayout	lay2=new GridLayout();

		box.layout=lay2;

		addRateSettings(box, g, inf, disp);
		addFrameSettings(box, g, inf!=null, disp);

		// A new top row holds the label and checkbox; populateDetails reads the checkbox back as
		// item (1, 0) of this box, which is p's last child.
		lay2.addRow(0);

		TextLabel	lbl=new TextLabel().setTextAndRefresh(data.getString(10020, null), true, true);
		CheckBox	clk=(CheckBox)new CheckBox().setTextAndRefresh(data.getString(10913, null), true, true).setToolTip(data.getString(10914, null));

		box.add(lay2.setItem(0, 0, lbl), 0);
		box.add(lay2.setItem(1, 0, clk), 1);
		// This binding comes last, after every selector it finds by position has been added.
		bindFileFormatHandler(box, inf!=null);
	}

	/** {@inheritDoc}
	 */
	@Override
	final void populateDetails(Container p, ActionDispatcher disp, Layer f, BaseWidget wgt)
	{
		ConvertOptions	opt=AudioStreamPage.readStreams(p, 3, true, disp, f, 1);
		SortedMap	g=opt.metadata;
		MarkerBar	g2=disp.session.getWorkspace().getPanelOne().getTrackView().getMarkerBar();

		// Markers from the track view fill the metadata, and fewer than two entries throw before
		// anything is queued.
		g2.copyTo(g);
		if(g.size()<2)
		{
			throw new UnsupportedOperationException(disp.resources.getString(10909, null));
		}

		switch((Integer)((TripleEntry)opt.streams.get(0)).key)
		{
			case 10902:
				// A bitrate of Integer.MIN_VALUE is rejected in this mode unless the codec is
				// "v2pLFN".
				if((opt.bitrate==Integer.MIN_VALUE)&&!"v2pLFN".equals(opt.codec))
				{
					throw new UnsupportedOperationException(disp.resources.getString(10917, null));
				}

				break;

			case 10903:
			case 10904:
				// The two metadata lists must have equal length. The message adds a newline and
				// both sizes, so lists of 3 and 2 entries end it with "3:2".
				if(((ObjectList2)g.get((-5452717))).size()!=((ObjectList2)g.get((-13792021))).size())
				{
					throw new UnsupportedOperationException(new StringBuilder(String.valueOf(disp.resources.getString(10909, null))).append("\n").append(((ObjectList2)g.get((-5452717))).size()).append(":").append(((ObjectList2)g.get((-13792021))).size()).toString());
				}

				break;

			default:
		}
		// Every metadata list is made unmodifiable before the options are queued.
		for(ObjectList2 ent:(Iterable<ObjectList2>)g.values())
		{
			ent.unmodifiable();
		}
		opt.extra=((CheckBox)((GridLayout)((Container)p.getChild(p.childCount()-1)).layout).getItem(1, 0)).checked;

		{
			int	len=f.group.size();

			// Each Clip in the layer's group adds an entry of index, type code and label after the
			// first stream, which the switch has already checked.
			for(int c=0;c<len;++c)
			{
				if(f.group.get(c) instanceof Clip)
				{
					Clip	g1=(Clip)f.group.get(c);

					opt.streams.add(new TripleEntry(g1.index2, g1.getTypeCode(), g1.label));
				}
			}
		}
		// The ClipExporter job gets opt as its only argument and a title made of resource 10009
		// and the file name.
		disp.session.getWorkspace().getStatusPanel().controller.enqueue(ClipExporter.class, new StringBuilder(String.valueOf(disp.resources.getString(10009, null))).append(" ").append(f.getFile().getName()).toString(), new Object[] {opt});
	}
}
