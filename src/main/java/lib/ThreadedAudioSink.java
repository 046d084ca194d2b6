/*
 * Moves audio rendering onto a background daemon thread. The render methods copy each sample block
 * into a bounded queue and return; run takes blocks from the queue and passes them to the
 * superclass render while the sink is enabled. prepare starts one worker, stop clears the running
 * flag and interrupts the worker, and drain polls every millisecond until the queue is empty or
 * the sink stops.
 */
package lib;

import java.util.Arrays;

public abstract class ThreadedAudioSink extends SpeedController implements Runnable {
    public ThreadedAudioSink(StreamFormat mimic1, double delaySec1, int queueSampleCount){
        super(mimic1);
        // Capacity is ceil(delaySec1 times queueSampleCount divided by 1000); 50 and 100 give 5
        // entries.
        queue = new QueueStore(false, (int) Math.ceil(delaySec1*queueSampleCount/1000.0));
    }
    @Override
    public final boolean isRealtime(){
        return false;
    }
    @Override
    public void prepare(){
        // Repeated prepare calls while running do nothing, so at most one worker is started per
        // run.
        if (running) {
            return;
        }
        running = true;

        (worker = new Thread(this)).setDaemon(true);
        worker.setName(this.getClass().getSimpleName());
        Concurrency.setThreadPriority(worker, 9);

        this.worker.start();
    }

    @Override
    public void stop(){
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
    }
    @Override
    public void drain() {

        try {
            while (running && !queue.isEmpty()) {
                Thread.sleep(1);
            }
        } catch (InterruptedException ignore) {
        }
    }
    @Override
    public void clearBuffer() {
        // Also discards blocks still waiting in the queue, not only the superclass buffer.
        super.clearBuffer();
        queue.clear();
    }

    @Override
    public void run() {

        try {
            if (false) {
                throw (InterruptedException) null;
            }
            float[][] existingData = (float[][]) queue.getAt(0L);
            while(running) {
                if (isEnabled()) {
                    // The channel count comes from the outer array and the length from the first
                    // channel, always starting at offset 0.
                    super.render(existingData, existingData.length, 0, existingData[0].length);
                }
                existingData = (float[][]) queue.getAt(0L);
            }
        }
        catch (InterruptedException ignore){}
    }
    @Override
    public final void render(float[][] samples, int channelCount, int bufPosToClear, int remainingBuf) {
        // Copies only the requested range of the first channelCount channels, so the caller may
        // reuse its buffers as soon as this returns.
        final float[][] clone = new float[channelCount][];
        for (int k = channelCount; --k >= 0;) {
            clone[k] = Arrays.copyOfRange(samples[k], bufPosToClear, bufPosToClear + remainingBuf);
        }
        // If the queue refuses the block, every pending block is dropped and the new one is not
        // queued.
        if (!queue.offer(clone)) {
            queue.clear();
        }
    }
    @Override
    public final void render(float[][] samples) {
        int d;
        final float[][] clone = new float[d = samples.length][];
        while (--d >= 0) {
            clone[d] = samples[d].clone();
        }

        if (!queue.offer(clone)) {
            queue.clear();
        }
    }
    private final Deque2 queue;
    private Thread worker;
    private boolean running = false;
}
