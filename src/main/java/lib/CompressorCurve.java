package lib;

public class CompressorCurve extends FloatOption
{
    /**
     * Divides the span after the start (up to the end, if one is set) by gamma.
     * @param sampleNo the input
     * @return mapped value
     */
    public final double compress(double sampleNo)
    {
        if (sampleNo > startFrame) {
            if ((endFrame < 0L) || (sampleNo <= endFrame)) {
                return startFrame + (long) ((sampleNo - startFrame) / gamma);
            }
            return startFrame + (long) ((endFrame - startFrame) / gamma) + (sampleNo - endFrame);
        }
        return sampleNo;
    }
}
