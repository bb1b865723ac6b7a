// Stand-in for the UnionPay payment plugin SDK (com.unionpay.UPPayAssistEx), which cannot be had here.
// It starts no payment: every payment ends as cancelled by the user, so nothing is ever paid.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * The real plugin opens UnionPay's payment screen with startActivityForResult and returns its
 * outcome to the calling activity's onActivityResult as the extra "pay_result" ("success",
 * "fail" or "cancel"). This stand-in opens nothing: startPay answers "plugin valid" and then hands
 * the calling activity the result of a payment the user closed without paying,
 * onActivityResult(REQUEST_CODE, RESULT_CANCELED, {pay_result=cancel}), on the main thread after
 * startPay has returned.
 */
public class UPPayAssistEx {
    private static final String TAG = "UPPayAssistEx";

    public static final int PLUGIN_VALID = 0;
    public static final int PLUGIN_NOT_INSTALLED = -1;
    public static final int PLUGIN_NEED_UPGRADE = 2;

    /** Request code under which the result comes back. */
    public static final int REQUEST_CODE = 10;

    public static final String KEY_PAY_RESULT = "pay_result";
    public static final String RESULT_CANCEL = "cancel";

    /**
     * Starts a payment of the transaction number tn ("00" production, "01" test mode). Returns
     * PLUGIN_VALID; the result, always "cancel", reaches an Activity context's onActivityResult.
     */
    public static int startPay(final Context context, String spId, String sysProvider, String tn, String mode) {
        Log.d(TAG, "startPay tn=" + tn + " mode=" + mode + ": no payment is made, reporting cancel");
        if (!(context instanceof Activity)) {
            return PLUGIN_VALID;
        }
        final Activity activity = (Activity) context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                Intent data = new Intent();
                data.putExtra(KEY_PAY_RESULT, RESULT_CANCEL);
                deliverResult(activity, data);
            }
        });
        return PLUGIN_VALID;
    }

    /** The plugin needs no installing here; returns false (nothing was installed). */
    public static boolean installUPPayPlugin(Context context) {
        Log.d(TAG, "installUPPayPlugin: no plugin to install");
        return false;
    }

    private static void deliverResult(Activity activity, Intent data) {
        try {
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, REQUEST_CODE, Activity.RESULT_CANCELED, data);
        } catch (Exception e) {
            Log.e(TAG, "could not hand the result to " + activity, e);
        }
    }
}
