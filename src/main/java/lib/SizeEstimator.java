/*
 * Recomputes the expected output size on every event and shows it formatted on the estimate label,
 * also storing the raw count in that label's tag. Duration is the marker bar's maximum divided by
 * 1000, truncated to whole units.
 */
package lib;

public final class SizeEstimator implements EventListener
{
	private ExportPlan project;
	private final ValueAttribute meta;
	private final ProjectFile settings;
	private final TextField videoBitrate;
	private final TextField audioBitrate;
	private final PanelItem estimateLabel;

	public SizeEstimator(final ExportPlan plan, final ValueAttribute format, final ProjectFile projectSettings, final TextField video, final TextField audio, final PanelItem label)
	{
		this.project = plan;
		this.meta = format;
		this.settings = projectSettings;
		this.videoBitrate = video;
		this.audioBitrate = audio;
		this.estimateLabel = label;
	}

	@Override
	public final void onEvent(final int eventId, final Object source, final Object data)
	{
		final long duration = ((PercentBar) this.project.project.dispatcher.session.getWorkspace().getPanelOne().scrollBar.getMarkerBar()).max / 1000L;
		long total = 0L;
		if ((this.meta != null) && ("v2pLFN".equals(this.meta.describe())))
		{
			// For v2pLFN the frame count is frame rate times duration, and each frame costs width
			// times height times 4 plus 32, with the sum divided by 3. For example, 100x100 at 10
			// fps over 2 units gives 20 frames, and (800000 + 640) / 3 = 266880.
			long size = (long) (this.settings.frameRate * duration);
			size = ((this.settings.width * this.settings.height << 2) * size + (size << 3 << 2)) / 3L;
			((Button) this.estimateLabel).tag = size;

			this.estimateLabel.setTextAndRefresh(Bytes.format((double) size), true, true);
		}
		else
		{
			// A null field adds nothing. With rates 1000 and 128 over 10 units, the total is
			// 11280, and dividing by 8 gives 1410.
			if ((this.videoBitrate != null)) total += duration * ((Long) this.videoBitrate.getValue(0L)).longValue();
			if ((this.audioBitrate != null)) total += duration * ((Long) this.audioBitrate.getValue(0L)).longValue();

			final long size = total / 8L;
			((Button) this.estimateLabel).tag = size;
			this.estimateLabel.setTextAndRefresh(Bytes.format((double) size), true, true);
		}
	}
}
