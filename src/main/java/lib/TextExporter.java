package lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Export page "text": saves the media information of the clip's file (size, duration,
 * streams and, when checked, the metadata) as a text file.
 */
public final class TextExporter extends PanelBuilder
{
	@Override
	final int getIndex()
	{
		return 10007;
	}

	@Override
	final void populate(Container container, ActionDispatcher dispatch, Layer layer)
	{
		container.layout = new FlexLayout((byte) 16);
		container.add(new CheckBox().setTextAndRefresh(dispatch.resources.getString(6031, null), true, true), -1);
	}

	@Override
	final void populateDetails(Container container, ActionDispatcher dispatch, Layer layer, BaseWidget self)
	{
		boolean metadata = ((CheckBox) container.getChild(0)).checked;
		String path = ExportSupport.buildOutputName(resolveFile(container, 3), "txt", null);
		try
		{
			writeInfo(layer.getFile(), dispatch.resources, metadata, path);
		}
		catch (IOException e)
		{
			throw new UnsupportedOperationException(e);
		}
	}

	/** Writes the media information of {@code media} to {@code path}. */
	static void writeInfo(File media, StringTable strings, boolean metadata, String path) throws IOException
	{
		FFmpegSubtitleDecoder info = new FFmpegSubtitleDecoder(media.getAbsolutePath());
		CharBuffer text;
		try
		{
			info.open();
			text = SpectrogramPage.writeStreamInfo(info, strings, info.getLengthInTime() / 1000L, media.length(), true, media.getName(), true, metadata, true, false, new CharBuffer());
		}
		finally
		{
			info.close();
		}
		try (Writer out = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8))
		{
			out.write(text.toString());
		}
	}
}
