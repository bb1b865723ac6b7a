// Stand-in for the Alipay payment SDK's PayTask (com.alipay.sdk:alipaysdk-android). The served SDK
// cannot answer here: it needs its own generated resources, and without the Alipay app it pays through
// Alipay's web gateway on the internet. This one starts no payment and answers unpaid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The real PayTask shows Alipay's cashier for a signed order string and, once the person leaves it,
 * returns the outcome as the map {resultStatus, result, memo}; "9000" means paid. Here the person
 * always leaves without paying: payV2 answers resultStatus "6001" (cancelled by the user).
 */
public class PayTask {
    private static final String TAG = "PayTask";

    /** Status the SDK reports when the user closes the cashier without paying. */
    public static final String RESULT_USER_CANCEL = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pays the order (the URL-encoded, signed order string of the merchant's server). Like the real
     * call it is meant for a worker thread; it answers at once: cancelled, nothing paid.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Log.d(TAG, "payV2 from " + activity + ": no payment is made, reporting cancel for " + orderInfo);
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", RESULT_USER_CANCEL);
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
