/*
 * Builds a 256-colour palette from three-byte pixel data by competitive learning. The constructor
 * spreads the neurons evenly along the grey diagonal. train then samples pixels at a fixed stride:
 * contest picks a winner using distance minus a frequency bias, alterSingle pulls the winner
 * towards the sample, and alteringNeighbours pulls index neighbours by weights from radii. The
 * learning rate and the neighbourhood shrink as training goes on. Call train after construction;
 * neurons then holds colours scaled by 16.
 */
package lib;

final class MedianCutQuantizer {

    private int paletteSize;
    private byte[] data;
    private int dataLength;
    private int channelCount;

    int[][] neurons;

    int[] neuronIndex = new int[256];

    private int[] biases = new int[256];
    private int[] freqs = new int[256];
    private int[] radii = new int[32];

    public MedianCutQuantizer(byte[] data, int dataLength, int samplingFactor) {

        this.data = data;
        this.dataLength = dataLength;
        channelCount = samplingFactor;

        int i;

        neurons = new int[256][];

        for (i = 0; i < 256; i++) {
            neurons[i] = new int[4];
            int[] n = neurons[i];
            // Values are byte levels times 16, matching the shift by 4 applied to samples; neuron
            // 128 starts at 2048 for all three channels.
            int startV = (i << 12) / 256; /* Balance neurons initially */

            n[0] = startV;
            n[1] = startV;
            n[2] = startV;
            freqs[i] = 256;
            biases[i] = 0;
        }
    }

    public final void train() {

        int i, j, b, g, r;
        int radius, rad, alpha, step, delta, samplepixels;
        byte[] p;
        int pix, lim;

        // Short inputs sample every pixel, so the decay divisor falls to 30.
        if (this.dataLength < 1509) {
            channelCount = 1;
        }

        // Used as the divisor for learning-rate decay; a samplingFactor of 10 gives 33.
        paletteSize = 30 + (channelCount - 1) / 3;
        p = data;
        pix = 0;
        lim = this.dataLength;

        samplepixels = this.dataLength / (3 * channelCount);
        // Decay happens every delta samples, one hundredth of the samples taken; a zero delta is
        // treated as 1 at the step check.
        delta = samplepixels / 100;
        alpha = 1024;
        radius = 2048;

        rad = radius >> 6;
        if (rad <= 1) {
            rad = 0;

        }

        for (i = 0; i < rad; i++) {
            // Weight falls off with distance i from the winner; for rad 32, alpha 1024 and i 16,
            // this gives 1024 times 192, which is 196608, three quarters of the 262144 divisor
            // used for neighbours.
            radii[i] = alpha * (((rad * rad - i * i) << 8) / (rad * rad));
        }


        // step through the data with a prime stride
        int increment = (this.dataLength < 1509) ? 3 : (this.dataLength % 499 != 0) ? 1497 :
                (this.dataLength % 491 != 0) ? 1473 :
                        (this.dataLength % 487 != 0) ? 1461 : 1509;
        // The stride is three times 499, 491 or 487, using the first prime that does not divide
        // dataLength, or 1509 (three times 503) otherwise; short inputs step one pixel at a time.
        for (i = 0; i < samplepixels; ) {

            r = (p[pix + 0] & 0xff) << 4;
            g = (p[pix + 1] & 0xff) << 4;
            b = (p[pix + 2] & 0xff) << 4;


            //search for the best neuron, biased by how often each one was chosen
            j = this.contest(b, g, r);

            this.alterSingle(alpha, r, g, b, j);

            //alter neighbours
            if (rad != 0) {
                this.alteringNeighbours(b, g, r, j, rad);
            }

            pix += increment;
            // Wraps back to the start instead of stopping, so sampling continues for all
            // samplepixels steps.
            if (pix >= lim) {
                pix -= this.dataLength;
            }

            i++;
            step = i % (delta == 0 ? 1 : delta);

            if (step == 0) {

                // Example: alpha 1024 with divisor 30 drops to 990, and radius 2048 drops to 1980,
                // giving rad 30.
                alpha -= alpha / paletteSize;

                radius -= (radius / 30);

                rad = radius >> 6;

                // A radius of one or less disables neighbour updates entirely.
                if (rad <= 1) {
                    rad = 0;
                }

                for (j = 0; j < rad; j++) {
                    radii[j] = alpha * (((rad * rad - j * j) << 8) / (rad * rad));
                }
            }
        }
    }

    private int contest(int b, int g, int r) {


        int i;
        int n1, n2, n3;
        int biasDist;
        int dist;

        //finds closest neuron (min dist) and updates freq
        //finds best neuron (min dist-bias) and returns position
        //for frequentlyu chosen neurons, freq[i] is high and bias[i] is negative
        int bestD = ~(1 << 31);
        int bestBiasD = bestD;
        int bestpos = -1;
        int bestbiaspos = bestpos;

        for (i = 0; i < 256; i++) {
            int[] n = this.neurons[i];
            n1 = n[0];
            n2 = n[1];
            n3 = n[2];

            // Distance is the sum of absolute channel differences on the 0 to 4095 scale.
            dist = n1 - r;
            if (dist < 0) {
                dist = -dist;
            }

            n1 = n2 - g;

            if (n1 < 0) {
                n1 = -n1;
            }

            dist += n1;
            n1 = n3 - b;
            if (n1 < 0) {
                n1 = -n1;
            }

            dist += n1;
            if (dist < bestD) {
                bestD = dist;
                bestpos = i;
            }

            // Neurons that have won often carry a negative bias, so their biased distance grows
            // and others get a chance.
            biasDist = dist - (this.biases[i] >> 12);
            if (biasDist < bestBiasD) {
                bestBiasD = biasDist;
                bestbiaspos = i;
            }
            // Frequency decays by freq/1024 and the bias recovers by the same amount times 1024;
            // at the starting freq of 256 this shift is zero.
            n1 = this.freqs[i] >> 10;
            this.freqs[i] -= n1;
            this.biases[i] += (n1 << 10);
        }

        // The plain closest neuron, not the biased winner, is credited; its bias drops by 65536,
        // which is 16 after the shift by 12.
        this.freqs[bestpos] += 64;
        this.biases[bestpos] -= 65536;

        return bestbiaspos;

    }

    private void alteringNeighbours(int b, int g, int r, int i, int rad) {
        int j, k, lo, hi, a, m;
        int[] currentNeuron2;

        // Bounds are exclusive and clamped to -1 and 256, so updated indices stay within 0 to 255.
        lo = i - rad;
        if (lo < -1) {
            lo = -1;
        }
        hi = i + rad;
        if (hi > 256) {
            hi = 256;
        }

        j = i + 1;
        k = i - 1;
        m = 1;
        // Walks outward from i in both directions at once, and m counts the distance used to pick
        // the weight; for example, a weight of 196608 moves a neuron at 2048 towards a sample at
        // 1024 by 768, ending at 1280.
        while ((j < hi) || (k > lo)) {
            a = this.radii[m++];
            if (j < hi) {
                currentNeuron2 = this.neurons[j++];
                try {
                    currentNeuron2[0] -= (a * (currentNeuron2[0] - r)) / 262144;
                    currentNeuron2[1] -= (a * (currentNeuron2[1] - g)) / 262144;
                    currentNeuron2[2] -= (a * (currentNeuron2[2] - b)) / 262144;
                } catch (Exception ignore) {
                }
            }
            if (k > lo) {

                currentNeuron2 = this.neurons[k--];
                try {
                    currentNeuron2[0] -= (a * (currentNeuron2[0] - r)) / 262144;
                    currentNeuron2[1] -= (a * (currentNeuron2[1] - g)) / 262144;
                    currentNeuron2[2] -= (a * (currentNeuron2[2] - b)) / 262144;
                } catch (Exception ignore) {
                }
            }
        }

    }

    // moves the chosen neuron towards the sampled colour
    private void alterSingle(int alpha, int r, int g, int b, int i) {
        int[] nI = this.neurons[i];

        // The neuron moves alpha/1024 of the way to the sample: alpha 512 takes 2048 towards 1024
        // and ends at 1536.
        nI[0] -= (alpha * (nI[0] - r)) / 1024;
        nI[1] -= (alpha * (nI[1] - g)) / 1024;
        nI[2] -= (alpha * (nI[2] - b)) / 1024;

    }



}
