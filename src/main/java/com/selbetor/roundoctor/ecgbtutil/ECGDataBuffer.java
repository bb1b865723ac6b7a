package com.selbetor.roundoctor.ecgbtutil;

/**
 * One batch of 12-lead samples as the parser hands it over through
 * EcgDataParser24.EcgDataGetListener.GetEcgData(voltages, samples, ...). The measuring screen adds
 * one buffer per batch to the List that goes into the AutoTask map under "ecgDataBuffer"; the
 * batches in list order make up the record (500 samples per second and lead).
 *
 * voltages is sample-interleaved: the 12 values of sample s are voltages[s * 12 + lead], leads in
 * the order of LEAD_NAMES. The values are copied, so the parser may reuse its array.
 */
public class ECGDataBuffer {

    public static final int LEAD_COUNT = 12;

    /** Lead names in the order of the lead index; also the keys of StringUtil.praseIntData. */
    public static final String[] LEAD_NAMES = {"I", "II", "III", "aVR", "aVL", "aVF",
            "V1", "V2", "V3", "V4", "V5", "V6"};

    /** [lead][sample] */
    private final int[][] leads;

    public ECGDataBuffer(int[] voltages, int samples) {
        int count = 0;
        if (voltages != null && samples > 0) {
            count = Math.min(samples, voltages.length / LEAD_COUNT);
        }
        leads = new int[LEAD_COUNT][count];
        for (int s = 0; s < count; s++) {
            for (int lead = 0; lead < LEAD_COUNT; lead++) {
                leads[lead][s] = voltages[s * LEAD_COUNT + lead];
            }
        }
    }

    public int getSampleCount() {
        return leads[0].length;
    }

    /** The samples of one lead (index into LEAD_NAMES); the array is the buffer's own. */
    public int[] getLead(int lead) {
        return leads[lead];
    }
}
