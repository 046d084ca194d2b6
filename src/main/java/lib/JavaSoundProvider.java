package lib;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

/**
 * A class to access the JavaSound API.
 */
public final class JavaSoundProvider implements ImageSource {

	/**
	 * Tests whether the JavaSound library will be loaded.
	 */
	@Override
	public final boolean isReady() {
		try {
    		Class.forName("javax.sound.sampled.AudioSystem", false, 
                    		null);
    		return true;
    	}
    	catch (Throwable ignore) {
    		return false;
    	}
	}

	/**
	 * Checks whether the given line can convert to the number of channels.
	 */
	@Override
	public final byte sampleAt(FilterKey sample, int channels) {
		for (Line.Info info : AudioSystem.getMixer((Mixer.Info) sample.payload).
                    getSourceLineInfo())
			if (info instanceof DataLine.Info)
				for (AudioFormat format : ((DataLine.Info)info).getFormats())
					if (format.getChannels() == channels)
						return 1;
		return 0;
	}

    /**
     * Checks whether the given line can convert the stream format.
     */
    @Override
    public final byte sampleAtPoint(FilterKey sample, 
    							StreamFormat file) {
        AudioFormat format = new AudioFormat(
            file.rate, 
            MathUtils.abs(file.bitDepth),
            file.channels,
            true, 
            true);
        for (Line.Info info : AudioSystem.getMixer((Mixer.Info) sample.payload).
                getSourceLineInfo())
        	if (info instanceof DataLine.Info) {
        		if (((DataLine.Info)info).isFormatSupported(format))
        			// the audio format is directly supported
        			return file.bitDepth < 0 ? (byte)-1 : 1;
        	}
        return 0;
    }

    /**
	 * Searches for Java mixers with audio output lines and returns an
	 * entry for each one, with its name, description, highest sample
	 * rate, bit depth and channel count.
     */
	@Override
	public final Iterable getSamples() {
		Deque2 stream = new QueueStore();
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			int channels = 0; int bitDepth = 0;
			float rate = -1;
			for (Line.Info info : mixer.getSourceLineInfo()) {
				if (info instanceof DataLine.Info) {
					DataLine.Info dataLineInfo = (DataLine.Info) info;
					dataLineInfo.getLineClass();
					for (AudioFormat format : dataLineInfo.getFormats()) {
						rate = MathUtils.max(format.getSampleRate(), 
                                				rate);
						bitDepth = MathUtils.max(format.getSampleSizeInBits(), 
                            						bitDepth);
						channels = MathUtils.max(format.getChannels(), 
                            						channels);
					}
				}
			}
			if (bitDepth != 0) {
				stream.offer(new CachedEntry(this, mixerInfo.getName(),  
                                mixerInfo.getDescription(), (int)rate, bitDepth,
                                channels, mixerInfo));
			}
		}
		return stream.elements();
	}

	/**
	 * Opens a speed-controlled or regular line output.
	 */
	@Override
	public final AudioSink sampleRegion(FilterKey sample, StreamFormat file, 
        boolean realTime, double start, int bufferSize) {
		if (sample == null) {
        	if (realTime) return new JavaSoundLineOutput(null, file, bufferSize);
        	else return new JavaSoundPausableOutput(null, file, start, bufferSize);
        }
		else if (realTime) return new JavaSoundLineOutput ((Mixer.Info)sample.payload,
                	file, bufferSize);
        else return new JavaSoundPausableOutput((Mixer.Info)sample.payload,
            	file, start, bufferSize);
	}
}
