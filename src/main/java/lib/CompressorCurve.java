package lib;

public class CompressorCurve extends FloatOption
{
    @ParamOrder(order=1)
    @ParamId(id=1221)
    public long start = 0L;
    @ParamOrder(order=2)
    @ParamId(id=1222)
    public long end = -1L;

    /**
     * Divides the span after the start (up to the end, if one is set) by gamma.
     * @param sampleNo the input
     * @return mapped value
     */
    public final double compress(double sampleNo)
    {
        if (sampleNo > start) {
            if ((end < 0L) || (sampleNo <= end)) {
                return start + (long) ((sampleNo - start) / gamma);
            }
            return start + (long) ((end - start) / gamma) + (sampleNo - end);
        }
        return sampleNo;
    }
}
