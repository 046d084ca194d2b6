package lib;

import java.io.File;

/**
 * Settings of a convert, cut or export job, filled by the export pages
 * ({@link AudioStreamPage#readStreams}) and written to the job file.
 */
public final class ConvertOptions
{
	/** Selected streams: {@link TripleEntry}(stream index, type code, codec label); the cut pages put the mode (10901-10904) first. */
	public ObjectList2 streams = new ObjectList();
	/** The source media file. */
	public File inputFile;
	/** The file to write; its folder also takes the temporary parts. */
	public File outputFile;
	/** Output format (file extension or "v2pLFN"/"v2pLFNA"), null for audio only until resolved. */
	public String codec;
	/** Marks of the clip: mark A (-5452717) and mark B (-13792021) to lists of times in ms. */
	public SortedMap metadata = new FlexMap();
	/** Keep the parts of a split as separate files. */
	public boolean extra;
	/** Length of the source in ms. */
	public long duration;
	public int width = -1;
	public int height = -1;
	public Double frameRate = 0D;
	/** Name of the video encoder. */
	public String filterChain;
	/** Group of the video encoder in the codec list, {@link Integer#MIN_VALUE} copies the stream. */
	public Integer threads = Integer.MIN_VALUE;
	public String preset;
	/** Pixel format, {@link Integer#MIN_VALUE} when the stream is copied. */
	public Integer bitrate = Integer.MIN_VALUE;
	/** Video bit rate. */
	public Integer quality = 0;
	/** Audio channels. */
	public Integer startFrame = 0;
	/** Audio sample rate. */
	public Integer endFrame = 0;
	/** Name of the audio encoder. */
	public String audioCodec;
	/** Group of the audio encoder in the codec list, {@link Integer#MIN_VALUE} copies the stream. */
	public Integer codecId = Integer.MIN_VALUE;
	public String container;
	public Integer alphaMode = 0;
	/** Audio bit rate. */
	public Integer sampleRate = 0;

	/** Writes what {@link #readFrom} reads. */
	void writeTo(final ValueWriter w)
	{
		w.writeInt(streams.size());
		for (int i = 0; i < streams.size(); i++)
		{
			final TripleEntry t = (TripleEntry) streams.get(i);
			w.writeObject(t.key);
			w.writeObject(t.value);
			w.writeObject(t.third);
		}
		w.writeObject(inputFile == null ? null : inputFile.getPath());
		w.writeObject(outputFile == null ? null : outputFile.getPath());
		w.writeObject(codec);
		w.writeEntries(metadata);
		w.writeBoolean(extra);
		w.writeLong(duration);
		w.writeInt(width);
		w.writeInt(height);
		w.writeObject(frameRate);
		w.writeObject(filterChain);
		w.writeObject(threads);
		w.writeObject(preset);
		w.writeObject(bitrate);
		w.writeObject(quality);
		w.writeObject(startFrame);
		w.writeObject(endFrame);
		w.writeObject(audioCodec);
		w.writeObject(codecId);
		w.writeObject(container);
		w.writeObject(alphaMode);
		w.writeObject(sampleRate);
	}

	/** Reads what {@link #writeTo} wrote. */
	static ConvertOptions readFrom(final ValueReader r)
	{
		final ConvertOptions o = new ConvertOptions();
		for (int i = r.readInt(); --i >= 0;)
			o.streams.add(new TripleEntry(r.readObject(-1, -1), r.readObject(-1, -1), r.readObject(-1, -1)));
		String path;
		if ((path = (String) r.readObject(-1, -1)) != null) o.inputFile = new File(path);
		if ((path = (String) r.readObject(-1, -1)) != null) o.outputFile = new File(path);
		o.codec = (String) r.readObject(-1, -1);
		o.metadata = (SortedMap) r.readPairMap(new FlexMap(), -1, -1);
		o.extra = r.readBoolean();
		o.duration = r.readLong();
		o.width = r.readInt();
		o.height = r.readInt();
		o.frameRate = (Double) r.readObject(-1, -1);
		o.filterChain = (String) r.readObject(-1, -1);
		o.threads = (Integer) r.readObject(-1, -1);
		o.preset = (String) r.readObject(-1, -1);
		o.bitrate = (Integer) r.readObject(-1, -1);
		o.quality = (Integer) r.readObject(-1, -1);
		o.startFrame = (Integer) r.readObject(-1, -1);
		o.endFrame = (Integer) r.readObject(-1, -1);
		o.audioCodec = (String) r.readObject(-1, -1);
		o.codecId = (Integer) r.readObject(-1, -1);
		o.container = (String) r.readObject(-1, -1);
		o.alphaMode = (Integer) r.readObject(-1, -1);
		o.sampleRate = (Integer) r.readObject(-1, -1);
		return o;
	}
}
