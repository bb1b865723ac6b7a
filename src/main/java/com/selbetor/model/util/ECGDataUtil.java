package com.selbetor.model.util;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The automatic diagnosis of a record (ECGData.autoDiagnosisResult) is the JSON of an
 * ECGDataResultHelper, e.g.
 * {"result":{"1":"窦性心律","34":"一度房室传导阻滞"},"classfy":{"2":"** 异常心电图 **"},"diagnosisType":0}
 */
public class ECGDataUtil {

    private static final Gson gson = new Gson();

    /** Separator of the diagnosis texts in getResuByJson. */
    private static final String SEPARATOR = "，";

    public static class ECGDataResultHelper {
        /** Diagnosis code (decimal int as text) → diagnosis text, in the order found. */
        private Map<String, String> result = new LinkedHashMap<>();
        /** Level ("0".."3", higher is worse) → headline of the record. */
        private Map<String, String> classfy = new LinkedHashMap<>();
        /** ECGDataDiagnosisType ordinal of the analysis that produced it. */
        private int diagnosisType;

        public Map<String, String> getResult() {
            return result;
        }

        public Map<String, String> getClassfy() {
            return classfy;
        }

        public void setDiagnosisType(int diagnosisType) {
            this.diagnosisType = diagnosisType;
        }
    }

    public static String encodeResult(ECGDataResultHelper helper) {
        return gson.toJson(helper == null ? new ECGDataResultHelper() : helper);
    }

    /**
     * The helper of an encoded result. Empty, unreadable or null text gives an empty helper; the
     * maps are never null.
     */
    public static ECGDataResultHelper decodeResult(String json) {
        ECGDataResultHelper helper = null;
        if (json != null && json.trim().length() > 0) {
            try {
                helper = gson.fromJson(json, ECGDataResultHelper.class);
            } catch (Exception e) {
                // not an encoded result: an empty helper
            }
        }
        if (helper == null) {
            helper = new ECGDataResultHelper();
        }
        if (helper.result == null) {
            helper.result = new LinkedHashMap<>();
        }
        if (helper.classfy == null) {
            helper.classfy = new LinkedHashMap<>();
        }
        return helper;
    }

    /**
     * The diagnosis texts joined with "，". Text that is not an encoded result is returned as it
     * is; null gives "".
     */
    public static String getResuByJson(String json) {
        if (json == null) {
            return "";
        }
        ECGDataResultHelper helper;
        try {
            helper = gson.fromJson(json, ECGDataResultHelper.class);
        } catch (Exception e) {
            return json;
        }
        if (helper == null || helper.result == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String diagnosis : helper.result.values()) {
            if (diagnosis == null || diagnosis.length() == 0) {
                continue;
            }
            if (text.length() > 0) {
                text.append(SEPARATOR);
            }
            text.append(diagnosis);
        }
        return text.toString();
    }

    /**
     * The headline stored under the highest level; "" when there is none. Never null.
     */
    public static String getClassByJson(String json) {
        ECGDataResultHelper helper = decodeResult(json);
        String headline = "";
        int best = Integer.MIN_VALUE;
        for (Map.Entry<String, String> entry : helper.classfy.entrySet()) {
            if (entry.getValue() == null || entry.getValue().length() == 0) {
                continue;
            }
            int level;
            try {
                level = Integer.parseInt(entry.getKey().trim());
            } catch (Exception e) {
                continue;
            }
            if (level > best) {
                best = level;
                headline = entry.getValue();
            }
        }
        return headline;
    }
}
