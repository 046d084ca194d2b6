/*
 * Forwards an output event to each handler in SharedOutput.listeners from last to first, reading
 * the static array once per event, and does nothing while it is null.
 */
package lib;

final class SharedDispatcher implements EventHandler {
    @Override
    public final void onEvent(int channelIndex, Object obj, Object obj2) {
        EventHandler[] clients_;
        float[][] samples = (float[][]) obj;
        Integer sampleCount = (Integer) obj2;
        if ((clients_ = SharedOutput.listeners) == null) {
            return;
        }

        int i = clients_.length;
        while (--i >= 0) {
            clients_[i].onEvent(channelIndex, samples, sampleCount);
        }
    }
}
