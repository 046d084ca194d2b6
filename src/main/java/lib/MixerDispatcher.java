/*
 * Passes one output event on to every handler in MixerThread.registry, with the channel index,
 * sample arrays and sample count unchanged.
 */
package lib;

final class MixerDispatcher implements EventHandler {
    @Override
    public final void onEvent(int channelIndex, Object obj, Object obj2) {
        float[][] samples = (float[][]) obj;
        Integer sampleCount = (Integer) obj2;
        for (EventHandler k : (Iterable<EventHandler>) MixerThread.registry.values()) {
            k.onEvent(channelIndex, samples, sampleCount);
        }
    }
}
