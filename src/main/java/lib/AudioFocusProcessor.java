/*
 * Builds the audio output for the configured focus mode and turns played samples into meter
 * levels. The mode is reread on every call, so createSource and releaseFocusMode follow the
 * current setting. prepareSource forces the project's sample rate onto the stream, sizes the meter
 * and registers this object on the sink, whose onEvent then records each channel's level.
 */
package lib;

public class AudioFocusProcessor extends Player
	implements EventHandler
{
	private static int getAudioFocusMode()
	{
		// An unset value falls back to mode 2, the shared output.
		return (Integer) ConfigStore.getOrDefault("melib",
			"audio_focus_mode", 2);
	}
	public static AudioSink createSource(StreamFormat o, FilterKey e, double d, int i)
	{
		StreamFormat f;
		if(e == null)
			return new NullOutput(o);
		switch(getAudioFocusMode())
		{
			case(1):
			{
				// Channels become at least 8 and at most the key's level: 2 channels with level 6
				// give min(max(8, 2), 6) = 6.
				f = new StreamFormat(
					o.rate,
					o.bitDepth,
					MathUtils.min(
						MathUtils.max(8, o.channels),
						e.level));
				return new MixerStream(e, f, o);
			}
			case(2):
				SharedOutput.open(e, new StreamFormat(
					o.rate,
					o.bitDepth,
					MathUtils.min(
						MathUtils.max(8, o.channels),
						e.level)));
				return new SharedOutput(o);
			default:
				return AudioSink.open2(e, o, false, d, i);
		}
	}
	public static boolean isExclusiveFocus()
	{
		if(getAudioFocusMode() == 2)
			return true;
		return false;
	}
	public static boolean releaseFocusMode()
	{
		switch(getAudioFocusMode())
		{
			case(1):
				MixerStream.release();
				return false;
			case(2):
				SharedOutput.close();
				return false;
			default:
				return true;
		}
	}


	private final VolumeSlider volumeTable;
	public AudioFocusProcessor(OverlayLayer a_, SliderNumber b_, Toggleable c_, VolumeSlider d_, String n_, boolean y_, String n2_, boolean y2_, String n3_, boolean y3_, String n4_)
	{
		super(a_, b_, c_, n_, y_, n2_, y2_, n3_, y3_, n4_);
		volumeTable = d_;
	}
	@Override
	public final AudioSink prepareSource(StreamFormat o, FilterKey e)
	{
		// The volume slider's direct ancestor must be an EditorPane, or this cast fails.
		ProjectFile a4 = ((EditorPane) ViewHelper.getAncestor(volumeTable, 1)).getPreviewView().getTrack().dispatcher.fileOps;
		o.rate = a4.sampleRate;
		// the decoder resamples to the rate of the project
		source.setSampleRate(o.rate);
		volumeTable.setBarCount(MathUtils.max(a4.channels, o.channels));
		AudioSink l;
		(l = super.prepareSource(o, e)).setErrorHandler(this);
		return l;
	}
	@Override
	public final void onEvent(int channelCount, Object target, Object param)
	{
		float[][] m = (float[][]) target;
		int o = (int) param;
		int i_ = channelCount;
		AudioFocusProcessor a = this;
		// Only channels present in both the meter and the event are recorded, walking down from
		// the highest index.
		int c = MathUtils.min(a.volumeTable.levels.length, i_);
		long m0 = a.volumeTable.maxLevel;
		while(--c >= 0)
			a.volumeTable.recordLevel(
				MathUtils.abs(
				(long) (m[c][o] * m0)), c);
	}

}
