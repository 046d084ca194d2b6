/*
 * Captures a project for export. The constructor copies every clip of every track into MediaItem
 * objects and fills the video and audio codec choices. submitJob later queues a SceneExporter job
 * that receives those items together with the project's enabled flag and background color.
 * containsTrack tests whether any item belongs to a given track index.
 */
package lib;

import java.util.Iterator;

public final class ExportPlan
{
	public final MediaTrack project;
	public final ObjectList2 items = new ObjectList();

	public final ValueAttribute videoOutput = new ValueAttribute();
	public final ValueAttribute audioOutput = new ValueAttribute();

	public ExportPlan(final MediaTrack c)
	{
		this.project = c;

		for (int j = 0, count = c.childCount(); j < count; j++)
		{
			final TimelineTrack m = c.getItem(j).getBody();
			for (int k = 0, clips = m.childCount(); k < clips; k++)
				this.items.add(new MediaItem(m.getClip(k)));
		}

		this.items.trim();

		final MediaPlayer v;
		// A local player on a sample file name supplies the source the codec menus are built from;
		// index 0 fills the video choices and index 1 the audio ones.
		AppSupport.buildCodecMenu((v = new MediaPlayer("1.mkv", true, true)).source, true, 0, this.videoOutput, project.dispatcher.resources, false);
		AppSupport.buildCodecMenu(v.source, true, 1, this.audioOutput, project.dispatcher.resources, false);
	}

	public static boolean containsTrack(final ObjectList2 items, final int t)
	{
		final Iterator<MediaItem> it = items.elements().iterator();
		while ((it.hasNext())) if ((it.next().trackIndex == t)) return (true);

		return (false);
	}

	protected final void submitJob(final ConvertOptions options)
	{
		// The job label is the resource text followed by a space and the absolute output path.
		final String label = new StringBuilder(String.valueOf(project.dispatcher.resources.getString(10000003, null))).append(" ").append(options.outputFile.getAbsolutePath()).toString();
		options.metadata.setReadOnly(true);
		options.streams.trim();

		final ProjectFile info = this.project.dispatcher.fileOps;
		// A background color that is not fully opaque selects the other format variant
		if ("v2pLFN".equals(options.codec) && (info.backgroundColor & ~0xffffff) != -16777216) options.codec = "v2pLFNA";

		project.dispatcher.session.getWorkspace().getStatusPanel().controller.enqueue(SceneExporter.class, label, options, this.items, Boolean.valueOf(info.enabled),
				Integer.valueOf(info.backgroundColor));
	}
}
