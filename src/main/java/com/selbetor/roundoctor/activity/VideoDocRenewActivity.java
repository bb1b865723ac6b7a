/*
 * Renewal screen with a yearly and a seasonal button. Each one shows only a placeholder toast, and
 * no purchase is made.
 */
package com.selbetor.roundoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.ToastUtil;

/**
 * 视频医生续费页
 */

public class VideoDocRenewActivity extends BaseActivity implements View.OnClickListener {

    private Button yearBtn;
    private Button seasonBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vidoc_renew);

        yearBtn = (Button)findViewById(R.id.vidoc_renew_yearbtn);
        seasonBtn = (Button)findViewById(R.id.vidoc_renew_sensonbtn);

        yearBtn.setOnClickListener(this);
        seasonBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The clicked view is compared by identity with the stored buttons, and both branches show
        // the same toast.
        if(v==yearBtn){
            ToastUtil.showShort(this,"此功能待开发");
        }
        if(v==seasonBtn){
            ToastUtil.showShort(this,"此功能待开发");
        }
    }

    /**
     *返回按钮
     * @param view
     */
    public void onBack(View view) {
        finish();
    }
}
