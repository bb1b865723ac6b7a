package com.selbetor.model.domain.model;

import java.util.Map;

/**
 * The result map that the Alipay SDK hands back after a payment. resultStatus "9000" means
 * paid; result is the signed order result and memo the SDK's message.
 */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    /**
     * Reads the keys "resultStatus", "result" and "memo"; a null map or a missing key leaves the
     * property null.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getMemo() {
        return memo;
    }

    @Override
    public String toString() {
        return "resultStatus={" + resultStatus + "};memo={" + memo + "};result={" + result + "}";
    }
}
