/*
 * Shows a full-screen splash for two seconds and then sends the user on to the login, guide or
 * main screen. If an ID or phone and a password are stored, a background refresh is started with
 * them in the meantime. All routing runs through the handler. The delayed REFRESH_TIME message
 * makes the normal choice. A REFRESH_TIMEOUT or REFRESH_AUTHERROR message sets refresh_error, and
 * once that flag is set the timed route is skipped.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.ecgbtutil.ExecutorThreadUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

public class SplashActivity extends BaseActivity {

    private boolean isFirstUse;
    private Intent intent;
    private String userId;
    private String psd;

    /**
     * Message codes for the handler below. REFRESH_TIME is the delayed routing tick; the others
     * report on the refresh.
     */
    private final int REFRESH_TIME = 10;
    private final int REFRESH_SUCCESS = 12;
    private final int REFRESH_TIMEOUT = 13;
    private final int REFRESH_AUTHERROR = 14;
    private ExecutorThreadUtils threadUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // The helper is given the same handler that carries the routing messages.
        threadUtils = new ExecutorThreadUtils(handler);
        // Read once at launch, before the handler clears the stored flag, so the guide decision
        // uses the value from before this start.
        isFirstUse = PreferUtils.getIntance().getIsFirstUse();

        // The login type decides which identifier pairs with the password: true uses the ID card
        // number, false uses the phone number.
        if (PreferUtils.getIntance().getLoginType()) {
            userId = PreferUtils.getIntance().getIdCardNo();
        } else {
            userId = PreferUtils.getIntance().getUserPhone();
        }
        psd = PreferUtils.getIntance().getPassword();
        // The refresh starts only when both values are non-empty. Otherwise the timed route later
        // goes straight to login.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(psd)) {
            threadUtils.refreshTask(userId, psd);
        }

        // Routing waits 2000 ms, so a timeout or auth error reported within that window wins and
        // the timed route does nothing.
        handler.sendEmptyMessageDelayed(REFRESH_TIME, 2000);
    }

    /**
     * Set by the timeout and auth-error cases. Once true, REFRESH_TIME returns at once and the
     * error path alone decides where the user goes.
     */
    private boolean refresh_error = false;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_TIME:
                    // The isFinishing check stops a late message from starting a second screen
                    // after another branch has already called finish.
                    if(refresh_error || isFinishing())
                        return;
                    // A set conflict flag forces login whatever the first-use or credential state
                    // is, and leaves the first-use flag untouched.
                    if(PreferUtils.getIntance().getConflict()){
                        intent = new Intent(SplashActivity.this,LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }else{
                        // Cleared before branching, so the guide appears only on the first launch
                        // that reaches this branch.
                        PreferUtils.getIntance().setIsFirstUse(false);
                        if(isFirstUse){
                            intent = new Intent(SplashActivity.this,GuideActivity.class);
                            startActivity(intent);
                        }else{
                            if(TextUtils.isEmpty(userId)||TextUtils.isEmpty(psd)){
                                //跳转到登录页
                                intent = new Intent(SplashActivity.this,LoginActivity.class);
                                startActivity(intent);
                            }else{
                                intent = new Intent(SplashActivity.this,MainActivity.class);
                                startActivity(intent);
                            }
                        }
                        finish();
                    }
                    break;
                case REFRESH_TIMEOUT:
                    if(isFinishing())
                        return;
                    refresh_error = true;
                    finishDialog("网络连接超时，请改善网络再次使用");
                    break;
                // A rejected refresh shows a toast and sends the user to login instead of the main
                // screen.
                case REFRESH_AUTHERROR:
                    if(isFinishing())
                        return;
                    refresh_error = true;
                    ToastUtil.showShort(SplashActivity.this,"手机号码/身份证号码或者密码错误，请您重新登录");
                    intent = new Intent(SplashActivity.this,LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };


}
