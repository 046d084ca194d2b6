/*
 * Handles a button result from the export popup. It always closes the popup found three levels
 * above the pressed button. Only for result 1002 does it read conversion options from the popup's
 * first child and compare the usable space at the output path with the estimate. That estimate is
 * a Long tag on the button in column 1 of the grid's last row. If space is short, a confirmation
 * popup is shown whose ConfirmHandler submits the job; otherwise the job is submitted directly.
 */
package lib;

public final class OverwriteHandler implements EventListener
{
	final ExportPlan project;
	private final StringTable resources;

	public OverwriteHandler(final ExportPlan c, final StringTable s)
	{
		this.project = c;
		this.resources = s;
	}

	@Override
	public final void onEvent(final int eventId, final Object source, final Object data)
	{
		final Button dialog = (Button) source;
		final Integer result = (Integer) data;
		final PopupMenu j;
		(j = (PopupMenu) ViewHelper.getAncestor(dialog, 3)).close2(true);
		if ((result.intValue() == 1002))
		{
			final GridLayout grid;
			final long availableSpace = ((Long) ((Button) (grid = (GridLayout) ((Container) ViewHelper.getChildByPath(j, new int[] { 0, 0 })).layout).getItem(1, grid.getRowCount() - 1)).tag).longValue();
			long f;
			final ConvertOptions options = AudioStreamPage.readStreams((Container) j.getChild(0), 1, false, this.project.project.dispatcher, (Layer) this.project.items.get(0), 0);
			// Equal space counts as too little, so 500 MB free against a 500 MB estimate still
			// asks for confirmation.
			if ((f = FileUtils.getUsableSpace(options.outputFile)) <= availableSpace)
			{
				final String yesLabel = this.resources.getString(1201, null);
				final String noLabel = this.resources.getString(1204, null);
				final String title = this.resources.getString(1205, null);

				final CharBuffer message;
				(message = new CharBuffer(1024)).append(this.resources.getString(1000016, null));
				message.append("\n").append(options.outputFile.getAbsolutePath());
				message.append("\n").append(this.resources.getString(1225, null)).append(" ").append(Bytes.format((double) f)).append(" ").append(this.resources.getString(1207, null)).append(" ")
						.append(Bytes.format((double) availableSpace));
				message.appendRepeat('\n', 1).append(this.resources.getString(1000023, null));

				// The yes label doubles as the ConfirmHandler's target string.
				PopupMenu.createMenuWithActions(title, message.toString(), new ConfirmHandler(this, yesLabel), options, yesLabel, noLabel).showAt(dialog, 3, -1, false);
			}
			else
			{
				this.project.submitJob(options);
			}
		}
	}
}
