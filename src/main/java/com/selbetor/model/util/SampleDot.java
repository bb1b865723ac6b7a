package com.selbetor.model.util;

/**
 * Changes the sample rate of one lead for drawing (e.g. 500 Hz to 125 or 250 Hz). When reducing,
 * each output point stands for a window of input samples and takes the sample of the window that
 * lies farthest from the window's mean, so R peaks and S troughs survive. When raising, samples
 * are repeated.
 */
public class SampleDot {

    private final int srcRate;
    private final int dstRate;

    public SampleDot(int srcRate, int dstRate) {
        this.srcRate = srcRate > 0 ? srcRate : 1;
        this.dstRate = dstRate > 0 ? dstRate : 1;
    }

    /**
     * Resamples the first inLen values of in into out, writing at most outMax values (and no
     * more than out holds). Returns the number of values written.
     */
    public int SnapshotSample(int[] in, int inLen, int[] out, int outMax) {
        if (in == null || out == null) {
            return 0;
        }
        int len = Math.min(Math.max(inLen, 0), in.length);
        int max = Math.min(Math.max(outMax, 0), out.length);
        int count = 0;
        for (int k = 0; k < max; k++) {
            int start = (int) ((long) k * srcRate / dstRate);
            int end = (int) ((long) (k + 1) * srcRate / dstRate);
            if (start >= len) {
                break;
            }
            if (end <= start) {
                // raising the rate: repeat the sample
                out[count++] = in[start];
                continue;
            }
            end = Math.min(end, len);
            long sum = 0;
            for (int i = start; i < end; i++) {
                sum += in[i];
            }
            double mean = (double) sum / (end - start);
            int pick = in[start];
            double dist = Math.abs(pick - mean);
            for (int i = start + 1; i < end; i++) {
                double d = Math.abs(in[i] - mean);
                if (d > dist) {
                    dist = d;
                    pick = in[i];
                }
            }
            out[count++] = pick;
        }
        return count;
    }
}
