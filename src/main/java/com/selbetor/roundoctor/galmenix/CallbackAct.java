/*
 * Shows one incoming doctor call and turns the user's choice into a single SDK request. onCreate
 * and onNewIntent both pass their intent to showIncoming, which sets callId and the info text. The
 * two buttons reach accept or refuse through onClick. Each action starts its request and finishes
 * the page straight away, so its listener can only report through the application context.
 */
package com.selbetor.roundoctor.galmenix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galmenix.android.sdk.HHDoctor;
import com.galmenix.android.sdk.listener.HHCallListener;
import com.galmenix.android.sdk.module.video.avchat.ObserveIncoming;
import com.galmenix.android.sdk.module.video.avchat.sound.Refuse;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.ToastUtil;

/**
 * 医生来电：点击视频医生 SDK 的来电通知后打开（HHPushConfig.notificationEntrance），
 * 显示来电信息，可接听或拒绝，之后关闭本页。
 */
public class CallbackAct extends BaseActivity implements View.OnClickListener {

    private TextView infoTV;
    private Button acceptBtn;
    private Button refuseBtn;
    /**
     * The incoming call's id from the notification intent; null when the intent has none.
     */
    private String callId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds the content, or Android
        // throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_callback);
        infoTV = (TextView) findViewById(R.id.callback_info);
        acceptBtn = (Button) findViewById(R.id.callback_accept);
        refuseBtn = (Button) findViewById(R.id.callback_refuse);
        acceptBtn.setOnClickListener(this);
        refuseBtn.setOnClickListener(this);
        showIncoming(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This runs when the open page is reused for a newer notification; setIntent makes later
        // getIntent calls return that intent instead of the first one.
        setIntent(intent);
        showIncoming(intent);
    }

    /**
     * Takes the call id from the intent, or else the call the SDK still holds as unanswered.
     */
    private void showIncoming(Intent intent) {
        // An empty or missing extra falls back to the SDK's held call id: an intent with no extra
        // while the SDK holds "abc" gives callId "abc". If both are empty, the text says the call
        // has ended and callId stays empty.
        callId = intent == null ? null : intent.getStringExtra(ObserveIncoming.EXTRA_CALL_ID);
        if (TextUtils.isEmpty(callId)) {
            callId = ObserveIncoming.getInstance(this).getIncomingCallId();
        }
        if (TextUtils.isEmpty(callId)) {
            infoTV.setText("医生来电\n来电已结束");
        } else {
            infoTV.setText("医生正在呼叫您\n来电编号：" + callId);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity, and a click from any other view does nothing.
        if (v == acceptBtn) {
            accept();
        }
        if (v == refuseBtn) {
            refuse();
        }
    }

    /**
     * Answers the call; the outcome is toasted through the application, as this page closes.
     */
    private void accept() {
        // The listener outlives this activity, which finish() closes as soon as onAccept returns,
        // so toasts use the application context.
        final Context appContext = getApplicationContext();
        // Unlike refuse, onAccept is given no call id; callId is not used here.
        HHDoctor.onAccept(this, new HHCallListener() {
            @Override
            public void onStart(String orderId) {
                Log.i(TAG, "accept onStart " + orderId);
            }

            @Override
            public void onCalling() {
                Log.i(TAG, "accept onCalling");
            }

            @Override
            public void onInTheCall() {
                Log.i(TAG, "accept onInTheCall");
                ToastUtil.showShort(appContext, "已接通医生");
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "accept onFinish");
                ToastUtil.showShort(appContext, "通话结束");
            }

            @Override
            public void onCallSuccess() {
                Log.i(TAG, "accept onCallSuccess");
            }

            @Override
            public void onFail(int code) {
                Log.i(TAG, "accept onFail " + code);
                ToastUtil.showShort(appContext, "接听失败（" + code + "）");
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "accept onCancel");
            }

            @Override
            public void onLineUpTimeout() {
                Log.i(TAG, "accept onLineUpTimeout");
            }

            @Override
            public void onLineUp() {
                Log.i(TAG, "accept onLineUp");
            }
        });
        // The page closes right after the request starts, not when it ends, so the listener's
        // later toasts appear over whatever screen is showing.
        finish();
    }

    private void refuse() {
        final Context appContext = getApplicationContext();
        // callId is the value showIncoming last set, which may be empty when no call was found.
        HHDoctor.onRefuse(this, callId, new Refuse.OnCallback() {
            @Override
            public void onSuccess() {
                Log.i(TAG, "refuse onSuccess");
            }

            @Override
            public void onError(String error) {
                Log.i(TAG, "refuse onError " + error);
                // Only failure is shown to the user; success is only logged.
                ToastUtil.showShort(appContext, "拒绝接听失败：" + error);
            }
        });
        finish();
    }
}
