// Stand-in for the native (JNI) 12-lead ECG analysis library com.selbetor.ecg.jni.analyse.EcgAnalyse,
// whose native code is not available. Plain Java: R-peak detection on lead II, intervals from an
// averaged beat, axes from leads I and aVF, RV5/SV1 from V5 and V1.
package com.selbetor.ecg.jni.analyse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Automatic analysis of a 12-lead resting ECG.
 * <p>
 * Input of {@link #analyseEcgData}: {@code samples} values per lead at 500 Hz, lead after lead
 * (lead k occupies {@code data[k*samples .. (k+1)*samples)}) in the order I, II, III, aVR, aVL,
 * aVF, V1..V6. Sample values are ADC counts; {@link #initEcgAnalyseLib(float)} gives the counts
 * per millivolt (the app passes 10485.76).
 * <p>
 * Output fields: HR (beats/min), RR, PR, QRS, QT, QTc (ms; QTc by Bazett), Axis[0..2] = P, QRS
 * and T axes (degrees, -180..180; 0 when the wave is not found), RV5 (µV, R height in V5) and SV1
 * (µV, S depth in V1, zero or negative), typeEcg 0, and ecgResult[0] = rhythm code, the other
 * slots 0:
 * <ul>
 * <li>{@link #CODE_SINUS_RHYTHM} 0: 窦性心律, 60..100 beats/min, regular;</li>
 * <li>{@link #CODE_SINUS_BRADYCARDIA} 1: 窦性心动过缓, below 60 beats/min;</li>
 * <li>{@link #CODE_SINUS_ARRHYTHMIA} 75: 窦性心律不齐, 60..100 beats/min with RR intervals
 * differing by more than 120 ms;</li>
 * <li>{@link #CODE_SINUS_TACHYCARDIA} 2: 窦性心动过速, above 100 beats/min.</li>
 * </ul>
 * The result is 1 ("disturbed", nothing filled) for a flat signal (lead II under 50 µV peak to
 * peak), fewer than 2 R peaks, a rate outside 20..250 beats/min, RR intervals varying wildly
 * (longest over 2.5 times the shortest) or data shorter than samples x leads; otherwise 0.
 * The pace buffer is not used. filterOffset is taken as the number of leading samples disturbed
 * by the filter's settling and left out of the analysis (at most a quarter of the record).
 */
public class EcgAnalyse {

    public static final int CODE_SINUS_RHYTHM = 0;
    public static final int CODE_SINUS_BRADYCARDIA = 1;
    public static final int CODE_SINUS_TACHYCARDIA = 2;
    public static final int CODE_SINUS_ARRHYTHMIA = 75;

    public static final int RESULT_OK = 0;
    public static final int RESULT_DISTURBED = 1;

    /** Sampling rate of the input, samples per second. */
    public static final int SAMPLE_RATE = 500;

    private static final float VERSION = 1.0f;
    private static final float DEFAULT_GAIN = 10485.76f;
    private static final double FLAT_UV = 50.0;

    private static final int LEAD_I = 0;
    private static final int LEAD_II = 1;
    private static final int LEAD_AVF = 5;
    private static final int LEAD_V1 = 6;
    private static final int LEAD_V2 = 7;
    private static final int LEAD_V5 = 10;

    /** [0] P axis, [1] QRS axis, [2] T axis, in degrees. */
    public int[] Axis;
    /** [0] rhythm code, the rest 0. */
    public int[] ecgResult;
    public int typeEcg;

    public int HR;
    public int PR;
    public int QRS;
    public int QT;
    public int QTc;
    public int RR;
    public int RV5;
    public int SV1;

    /** ADC counts per millivolt. */
    private float gain = DEFAULT_GAIN;

    public EcgAnalyse() {
    }

    /** Stores the gain of the samples: ADC counts per millivolt. */
    public void initEcgAnalyseLib(float gain) {
        if (gain > 0 && !Float.isInfinite(gain) && !Float.isNaN(gain)) {
            this.gain = gain;
        }
    }

    public float getEcgDllVersion() {
        return VERSION;
    }

    /**
     * Analyses the record and fills the fields of {@code self} (this object when null).
     *
     * @return 0 when analysed, 1 when the signal is disturbed and nothing was filled
     */
    public int analyseEcgData(EcgAnalyse self, int[] data, int samples, int leads, int[] pace,
                              int paceLen, int filterOffset) {
        EcgAnalyse out = self != null ? self : this;
        if (data == null || samples < SAMPLE_RATE * 2 || leads < 1 || data.length < samples * leads) {
            return RESULT_DISTURBED;
        }
        int start = Math.max(0, Math.min(filterOffset, samples / 4));
        int n = samples - start;

        int detLead = leads > LEAD_II ? LEAD_II : 0;
        double[] det = highPass(lead(data, samples, detLead, start, n));

        // flat signal: lead off or no contact
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double v : det) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        if (toUv(max - min) < FLAT_UV) {
            return RESULT_DISTURBED;
        }

        int[] peaks = detectR(det);
        if (peaks.length < 2) {
            return RESULT_DISTURBED;
        }
        double[] rr = new double[peaks.length - 1];
        double rrSum = 0;
        double rrMin = Double.MAX_VALUE;
        double rrMax = 0;
        for (int i = 0; i < rr.length; i++) {
            rr[i] = (peaks[i + 1] - peaks[i]) * 1000.0 / SAMPLE_RATE;
            rrSum += rr[i];
            rrMin = Math.min(rrMin, rr[i]);
            rrMax = Math.max(rrMax, rr[i]);
        }
        double rrMean = rrSum / rr.length;
        double hr = 60000.0 / rrMean;
        if (hr < 20 || hr > 250 || rrMax > 2.5 * rrMin) {
            return RESULT_DISTURBED;
        }

        // averaged beat of every lead, aligned on the R peaks of the detection lead
        int rrSamples = (int) Math.round(rrMean * SAMPLE_RATE / 1000.0);
        int pre = Math.min(ms(300), (int) Math.round(0.45 * rrSamples));
        int post = Math.max(ms(300), Math.min(ms(600), (int) Math.round(0.75 * rrSamples)));
        double[][] tpl = new double[leads][];
        for (int k = 0; k < leads; k++) {
            double[] x = (k == detLead) ? det : highPass(lead(data, samples, k, start, n));
            tpl[k] = average(x, peaks, pre, post);
        }
        Waves w = measure(tpl, pre, detLead, leads);

        out.HR = (int) Math.round(hr);
        out.RR = (int) Math.round(rrMean);
        out.QRS = (w.qrsOff - w.qrsOn) * 1000 / SAMPLE_RATE;
        out.PR = w.pOn >= 0 ? (w.qrsOn - w.pOn) * 1000 / SAMPLE_RATE : 0;
        out.QT = w.tEnd > 0 ? (w.tEnd - w.qrsOn) * 1000 / SAMPLE_RATE : 0;
        out.QTc = out.QT > 0 ? (int) Math.round(out.QT / Math.sqrt(rrMean / 1000.0)) : 0;

        if (out.Axis == null || out.Axis.length < 3) {
            out.Axis = new int[3];
        }
        if (leads > LEAD_AVF) {
            out.Axis[0] = w.pOn >= 0 ? axis(tpl, w.iso, w.pOn, w.pOff) : 0;
            out.Axis[1] = axis(tpl, w.iso, w.qrsOn, w.qrsOff);
            out.Axis[2] = w.tEnd > 0 ? axis(tpl, w.iso, w.tOn, w.tEnd) : 0;
        } else {
            out.Axis[0] = 0;
            out.Axis[1] = 0;
            out.Axis[2] = 0;
        }
        out.RV5 = leads > LEAD_V5 ? (int) Math.round(toUv(extreme(tpl[LEAD_V5], w.iso[LEAD_V5], w.qrsOn, w.qrsOff, true))) : 0;
        out.SV1 = leads > LEAD_V1 ? (int) Math.round(toUv(extreme(tpl[LEAD_V1], w.iso[LEAD_V1], w.qrsOn, w.qrsOff, false))) : 0;

        if (out.ecgResult == null || out.ecgResult.length < 1) {
            out.ecgResult = new int[12];
        }
        Arrays.fill(out.ecgResult, 0);
        int code;
        if (out.HR > 100) {
            code = CODE_SINUS_TACHYCARDIA;
        } else if (out.HR < 60) {
            code = CODE_SINUS_BRADYCARDIA;
        } else if (rrMax - rrMin > 120) {
            code = CODE_SINUS_ARRHYTHMIA;
        } else {
            code = CODE_SINUS_RHYTHM;
        }
        out.ecgResult[0] = code;
        out.typeEcg = 0;
        return RESULT_OK;
    }

    // ------------------------------------------------------------------------------- signal

    private double toUv(double counts) {
        return counts * 1000.0 / gain;
    }

    private static int ms(int millis) {
        return millis * SAMPLE_RATE / 1000;
    }

    private static double[] lead(int[] data, int samples, int k, int start, int n) {
        double[] x = new double[n];
        int base = k * samples + start;
        for (int i = 0; i < n; i++) {
            x[i] = data[base + i];
        }
        return x;
    }

    /** Removes baseline wander: subtracts a 200 ms then 600 ms running median. */
    static double[] highPass(double[] x) {
        double[] b = runningMedian(runningMedian(x, ms(200) | 1), ms(600) | 1);
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = x[i] - b[i];
        }
        return y;
    }

    /** Running median over an odd window, the window shrinking at the ends. */
    static double[] runningMedian(double[] x, int window) {
        int n = x.length;
        int h = window / 2;
        double[] out = new double[n];
        double[] sorted = new double[window];
        int size = 0;
        int lo = 0;
        int hi = -1;
        for (int i = 0; i < n; i++) {
            int newLo = Math.max(0, i - h);
            int newHi = Math.min(n - 1, i + h);
            while (lo < newLo) {
                size = remove(sorted, size, x[lo]);
                lo++;
            }
            while (hi < newHi) {
                hi++;
                size = insert(sorted, size, x[hi]);
            }
            out[i] = (size % 2 == 1) ? sorted[size / 2] : (sorted[size / 2 - 1] + sorted[size / 2]) / 2;
        }
        return out;
    }

    private static int insert(double[] a, int size, double v) {
        int pos = Arrays.binarySearch(a, 0, size, v);
        if (pos < 0) {
            pos = -pos - 1;
        }
        System.arraycopy(a, pos, a, pos + 1, size - pos);
        a[pos] = v;
        return size + 1;
    }

    private static int remove(double[] a, int size, double v) {
        int pos = Arrays.binarySearch(a, 0, size, v);
        if (pos < 0) {
            return size;
        }
        System.arraycopy(a, pos + 1, a, pos, size - pos - 1);
        return size - 1;
    }

    /**
     * R peaks, after Pan and Tompkins: a 7-sample running mean (low pass), the slope over 8 ms
     * squared and integrated over 150 ms, regions above 30 % of the median one-second maximum.
     * A region within 360 ms of the previous beat with under half its energy counts as a T wave;
     * two regions within 200 ms are one beat; long gaps (over 1.66 mean RR) are searched again at
     * half the threshold. Each peak is placed on the largest deflection of the dominant QRS
     * polarity.
     */
    static int[] detectR(double[] x) {
        int n = x.length;
        double[] lp = new double[n];
        double acc = 0;
        for (int i = 0; i < n + 3; i++) {
            if (i < n) {
                acc += x[i];
            }
            if (i >= 7) {
                acc -= x[i - 7];
            }
            int c = i - 3;
            if (c >= 0 && c < n) {
                int count = Math.min(i, n - 1) - Math.max(0, i - 6) + 1;
                lp[c] = acc / count;
            }
        }
        double[] s = new double[n];
        for (int i = 2; i < n - 2; i++) {
            double d = lp[i + 2] - lp[i - 2];
            s[i] = d * d;
        }
        int win = ms(150);
        double[] mwi = new double[n];
        acc = 0;
        for (int i = 0; i < n; i++) {
            acc += s[i];
            if (i >= win) {
                acc -= s[i - win];
            }
            mwi[i] = acc / win;
        }
        int seg = SAMPLE_RATE;
        int segments = Math.max(1, n / seg);
        double[] segMax = new double[segments];
        for (int k = 0; k < segments; k++) {
            int end = (k == segments - 1) ? n : (k + 1) * seg;
            for (int i = k * seg; i < end; i++) {
                segMax[k] = Math.max(segMax[k], mwi[i]);
            }
        }
        double[] sortedMax = segMax.clone();
        Arrays.sort(sortedMax);
        double threshold = 0.3 * sortedMax[segments / 2];
        if (threshold <= 0) {
            return new int[0];
        }

        List<double[]> regions = beats(regions(mwi, threshold, 0, n));
        int polarity = polarity(x, regions, win);

        // search back in gaps longer than 1.66 mean RR
        if (regions.size() >= 3) {
            double mean = (regions.get(regions.size() - 1)[2] - regions.get(0)[2]) / (regions.size() - 1);
            List<double[]> all = new ArrayList<double[]>(regions);
            for (int i = 0; i + 1 < regions.size(); i++) {
                int a = (int) regions.get(i)[1];
                int b = (int) regions.get(i + 1)[0];
                if (regions.get(i + 1)[2] - regions.get(i)[2] > 1.66 * mean) {
                    all.addAll(regions(mwi, threshold / 2, a + ms(200), b - ms(200)));
                }
            }
            if (all.size() > regions.size()) {
                java.util.Collections.sort(all, new java.util.Comparator<double[]>() {
                    @Override
                    public int compare(double[] p, double[] q) {
                        return Double.compare(p[2], q[2]);
                    }
                });
                regions = beats(all);
            }
        }

        int[] out = new int[regions.size()];
        for (int r = 0; r < out.length; r++) {
            // the integrated slope lags the QRS by up to one window
            int a = Math.max(0, (int) regions.get(r)[0] - win);
            int b = Math.min(n, (int) regions.get(r)[1]);
            int best = a;
            for (int i = a; i < b; i++) {
                if (polarity * x[i] > polarity * x[best]) {
                    best = i;
                }
            }
            out[r] = best;
        }
        return out;
    }

    /**
     * Keeps the regions that are beats: a region within 360 ms of the previous beat with under
     * half its energy is a T wave; regions within 200 ms are one beat (the stronger is kept).
     */
    private static List<double[]> beats(List<double[]> regions) {
        List<double[]> kept = new ArrayList<double[]>();
        for (double[] r : regions) {
            if (!kept.isEmpty()) {
                double[] last = kept.get(kept.size() - 1);
                double gap = r[2] - last[2];
                if (gap < ms(200)) {
                    if (r[3] > last[3]) {
                        kept.set(kept.size() - 1, r);
                    }
                    continue;
                }
                if (gap < ms(360) && r[3] < 0.5 * last[3]) {
                    continue;
                }
            }
            kept.add(r);
        }
        return kept;
    }

    /**
     * Runs of samples above the threshold, as {start, end (exclusive), position of the maximum,
     * maximum}.
     */
    private static List<double[]> regions(double[] mwi, double threshold, int from, int to) {
        List<double[]> list = new ArrayList<double[]>();
        int begin = -1;
        int top = -1;
        int last = Math.min(mwi.length, to);
        for (int i = Math.max(0, from); i <= last; i++) {
            boolean above = i < last && mwi[i] > threshold;
            if (above) {
                if (begin < 0) {
                    begin = i;
                    top = i;
                } else if (mwi[i] > mwi[top]) {
                    top = i;
                }
            } else if (begin >= 0) {
                list.add(new double[]{begin, i, top, mwi[top]});
                begin = -1;
            }
        }
        return list;
    }

    /** +1 when the QRS complexes point up more than down, else -1. */
    private static int polarity(double[] x, List<double[]> regions, int win) {
        if (regions.isEmpty()) {
            return 1;
        }
        double[] ups = new double[regions.size()];
        double[] downs = new double[regions.size()];
        for (int r = 0; r < regions.size(); r++) {
            int a = Math.max(0, (int) regions.get(r)[0] - win);
            int b = (int) regions.get(r)[1];
            double up = 0;
            double down = 0;
            for (int i = a; i < b; i++) {
                up = Math.max(up, x[i]);
                down = Math.max(down, -x[i]);
            }
            ups[r] = up;
            downs[r] = down;
        }
        Arrays.sort(ups);
        Arrays.sort(downs);
        return ups[ups.length / 2] >= downs[downs.length / 2] ? 1 : -1;
    }

    /** Mean of the beats that lie wholly inside the record, window [-pre, +post] around R. */
    private static double[] average(double[] x, int[] peaks, int pre, int post) {
        double[] t = new double[pre + post + 1];
        int used = 0;
        for (int p : peaks) {
            if (p - pre < 0 || p + post >= x.length) {
                continue;
            }
            for (int j = 0; j < t.length; j++) {
                t[j] += x[p - pre + j];
            }
            used++;
        }
        if (used == 0) {
            // every beat touches an edge: use the first one, cut where the record ends
            int p = peaks[0];
            for (int j = 0; j < t.length; j++) {
                int i = Math.max(0, Math.min(x.length - 1, p - pre + j));
                t[j] = x[i];
            }
            return t;
        }
        for (int j = 0; j < t.length; j++) {
            t[j] /= used;
        }
        return t;
    }

    // ------------------------------------------------------------------------------- waves

    private static class Waves {
        int qrsOn;
        int qrsOff;
        int pOn = -1;
        int pOff = -1;
        int tOn = -1;
        int tEnd = -1;
        double[] iso;
    }

    private static Waves measure(double[][] tpl, int r, int detLead, int leads) {
        int len = tpl[0].length;
        // slope summed over all leads
        double[] slope = new double[len];
        for (double[] t : tpl) {
            for (int j = 1; j < len - 1; j++) {
                slope[j] += Math.abs(t[j + 1] - t[j - 1]) / 2;
            }
        }
        double smax = 0;
        for (int j = Math.max(1, r - ms(60)); j <= Math.min(len - 2, r + ms(60)); j++) {
            smax = Math.max(smax, slope[j]);
        }
        double[] sortedSlope = slope.clone();
        Arrays.sort(sortedSlope);
        double thr = Math.max(0.1 * smax, 2 * sortedSlope[len / 2]);
        int quiet = ms(10);

        Waves w = new Waves();
        w.qrsOn = Math.max(1, r - ms(100));
        for (int j = r, run = 0; j >= Math.max(1, r - ms(100)); j--) {
            run = slope[j] < thr ? run + 1 : 0;
            if (run >= quiet) {
                w.qrsOn = j + quiet - 1;
                break;
            }
        }
        w.qrsOff = Math.min(len - 2, r + ms(120));
        for (int j = r, run = 0; j <= Math.min(len - 2, r + ms(120)); j++) {
            run = slope[j] < thr ? run + 1 : 0;
            if (run >= quiet) {
                w.qrsOff = j - quiet + 1;
                break;
            }
        }

        // isoelectric level of each lead: just before the QRS
        w.iso = new double[leads];
        int isoFrom = Math.max(0, w.qrsOn - ms(20));
        int isoTo = Math.max(isoFrom + 1, w.qrsOn - ms(4));
        for (int k = 0; k < leads; k++) {
            double sum = 0;
            for (int j = isoFrom; j < isoTo; j++) {
                sum += tpl[k][j];
            }
            w.iso[k] = sum / (isoTo - isoFrom);
        }

        double[] ref = tpl[detLead];
        double qrsAmp = 0;
        for (int j = w.qrsOn; j <= w.qrsOff; j++) {
            qrsAmp = Math.max(qrsAmp, Math.abs(ref[j] - w.iso[detLead]));
        }

        // P wave: largest deflection 40..260 ms before the QRS, at least 4 % of the QRS
        int pFrom = Math.max(0, w.qrsOn - ms(260));
        int pTo = w.qrsOn - ms(40);
        int pPeak = -1;
        double pAmp = 0;
        for (int j = pFrom; j < pTo; j++) {
            double d = Math.abs(ref[j] - w.iso[detLead]);
            if (d > pAmp) {
                pAmp = d;
                pPeak = j;
            }
        }
        if (pPeak > pFrom && pAmp >= 0.04 * qrsAmp) {
            int on = pPeak;
            while (on > Math.max(0, pPeak - ms(80)) && Math.abs(ref[on] - w.iso[detLead]) > 0.15 * pAmp) {
                on--;
            }
            int off = pPeak;
            while (off < Math.min(w.qrsOn - 1, pPeak + ms(80)) && Math.abs(ref[off] - w.iso[detLead]) > 0.15 * pAmp) {
                off++;
            }
            w.pOn = on;
            w.pOff = off;
        }

        // T wave: in the lead where it is largest of II, V2, V5; end by the tangent method
        int tFrom = w.qrsOff + ms(60);
        int tTo = len - 1;
        if (tFrom < tTo - ms(40)) {
            int[] candidates = {detLead, LEAD_V2, LEAD_V5};
            int tLead = -1;
            int tPeak = -1;
            double tAmp = 0;
            for (int k : candidates) {
                if (k >= leads) {
                    continue;
                }
                for (int j = tFrom; j < tTo; j++) {
                    double d = Math.abs(tpl[k][j] - w.iso[k]);
                    if (d > tAmp) {
                        tAmp = d;
                        tPeak = j;
                        tLead = k;
                    }
                }
            }
            if (tLead >= 0 && tPeak < tTo - 2 && tAmp >= 0.03 * qrsAmp) {
                double[] t = tpl[tLead];
                double iso = w.iso[tLead];
                double sign = t[tPeak] >= iso ? 1 : -1;
                int steep = -1;
                double steepSlope = 0;
                for (int j = tPeak + 1; j < Math.min(tTo - 1, tPeak + ms(160)); j++) {
                    double d = -sign * (t[j + 1] - t[j - 1]) / 2;
                    if (d > steepSlope) {
                        steepSlope = d;
                        steep = j;
                    }
                }
                int end;
                if (steep > 0) {
                    double dev = sign * (t[steep] - iso);
                    end = (int) Math.round(steep + dev / steepSlope);
                } else {
                    end = tPeak + ms(80);
                }
                w.tEnd = Math.max(tPeak + 1, Math.min(tTo, end));
                int on = tPeak;
                while (on > tFrom && sign * (t[on] - iso) > 0.15 * tAmp) {
                    on--;
                }
                w.tOn = on;
            }
        }
        return w;
    }

    /** Frontal axis from the net areas of leads I and aVF over [from, to]. */
    private static int axis(double[][] tpl, double[] iso, int from, int to) {
        double areaI = 0;
        double areaF = 0;
        for (int j = from; j <= to && j < tpl[LEAD_I].length; j++) {
            areaI += tpl[LEAD_I][j] - iso[LEAD_I];
            areaF += tpl[LEAD_AVF][j] - iso[LEAD_AVF];
        }
        if (areaI == 0 && areaF == 0) {
            return 0;
        }
        // lead I sees E cos(a), aVF sees E sin(a) * sqrt(3)/2
        return (int) Math.round(Math.toDegrees(Math.atan2(2 * areaF / Math.sqrt(3), areaI)));
    }

    /** Largest upward (or downward) deflection from the isoelectric level over [from, to]. */
    private static double extreme(double[] t, double iso, int from, int to, boolean up) {
        double best = 0;
        for (int j = from; j <= to && j < t.length; j++) {
            double d = t[j] - iso;
            best = up ? Math.max(best, d) : Math.min(best, d);
        }
        return best;
    }
}
