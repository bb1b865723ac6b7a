/*
 * Shows the start and expiry dates of the user's video-doctor account. The account is looked up in
 * three places in order: the copy held by the application, the local DAO keyed by ID card number,
 * and finally the network through obtainHHAccount. The network thread stores its result in hh and
 * in the application, then posts to the handler. The handler either fills the dates or closes the
 * screen with a dialog. In every path a package id of -1 means the account has no package.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.dao.HHAccountDao;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

public class VideoDoctorActivity extends BaseActivity {

    private TextView starTV;
    private TextView endTV;
    private TextView detailTV;
    private HHAccount hh;
    private String idCardNo;
    private String serverURl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_doctor);

        detailTV = (TextView) findViewById(R.id.videodoc_detail);
        starTV = (TextView) findViewById(R.id.videodoc_startime);
        endTV = (TextView) findViewById(R.id.videodoc_endtime);

        idCardNo = PreferUtils.getIntance().getIdCardNo();
        serverURl = PreferUtils.getIntance().getServerUrl();


        // The copy held by the application is used first, and the method returns without touching
        // the DAO or the network.
        hh = RounDoctorApplication.getInstance().getHhAccount();
        if (hh != null) {
            // A package id of -1 means no package. Here noticeDialog is used, while the network
            // path in the handler uses finishDialog.
            if (hh.getPackageId() == -1) {
                noticeDialog("视频医生服务没有套餐，请联系客服");
                return;
            } else {
                // A null date leaves its text view as the layout defines it.
                if (hh.getStart() != null) {
                    starTV.setText("开始日期：" + DateUtils.sdf_yyyy_MM_dd.format(hh.getStart()));
                }
                if (hh.getExpiredDate() != null) {
                    endTV.setText("截止日期：" + DateUtils.sdf_yyyy_MM_dd.format(hh.getExpiredDate()));
                }
            }
            return;
        }else {
            // DAO fallback. Unlike the network result, this account is not stored back in the
            // application.
            hh = HHAccountDao.getInstance(idCardNo).getHHAccount(idCardNo);
            if(hh!=null){
                if (hh.getPackageId() == -1) {
                    noticeDialog("视频医生服务没有套餐，请联系客服");
                    return;
                } else {
                    if (hh.getStart() != null) {
                        starTV.setText("开始日期：" + DateUtils.sdf_yyyy_MM_dd.format(hh.getStart()));
                    }
                    if (hh.getExpiredDate() != null) {
                        endTV.setText("截止日期：" + DateUtils.sdf_yyyy_MM_dd.format(hh.getExpiredDate()));
                    }
                }
            }else{
                // The network is asked only when neither the application nor the DAO has the
                // account.
                obtainHHAccount();
            }
        }
    }

    //从网络上获取视频信息
    private void obtainHHAccount() {
        // Offline, only a toast is shown, and the screen stays open with its date fields unfilled.
        if(!CommUtils.isNetWorkConnected(this)) {
            ToastUtil.showShort(this,"网络不可用");
            return;
        }
        // Dismissed by either handler case.
        loaDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthToken token = CommUtils.refreshToken();
                    // A failed request sends OBTAIN_USER_FAILED, so the loading dialog is
                    // dismissed and the user is told of the network, not of a missing service.
                    hh = NetWorkService.createApi(SelbetorHHAccount.class, serverURl).
                            getHHAccount(NetWorkService.bear + token.getAccess_token(), idCardNo);
                } catch (Exception e){
                    e.printStackTrace();
                    handler.sendEmptyMessage(OBTAIN_USER_FAILED);
                    return;
                }
                // Only a non-null account is stored in the application. A null result still posts
                // OBTAIN_USER, and the handler then reports that the service is not opened.
                if(hh != null){
                    RounDoctorApplication.getInstance().setHhAccount(hh);
                }
                handler.sendEmptyMessage(OBTAIN_USER);
            }
        }).start();
    }

    /**
     * Message codes for the handler. The hh field written by the network thread is read there
     * after the message arrives.
     */
    private final int OBTAIN_USER = 200, OBTAIN_USER_FAILED = 201;
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case OBTAIN_USER:
                    if(isFinishing())
                        return;
                    loaDialog.dismiss();
                    //获取到信息
                    if(hh==null){
                        finishDialog("您还未开通视频医生服务");
                       return;
                    }
                    // The same -1 rule as in onCreate, but here the notice comes through
                    // finishDialog.
                    if(hh.getPackageId() == -1){
                        finishDialog("视频医生服务没有套餐，请联系客服");
                    }else{
                        if (hh.getStart() != null) {
                            starTV.setText("开始日期："+ DateUtils.sdf_yyyy_MM_dd.format(hh.getStart()));
                        }
                        if (hh.getExpiredDate() != null) {
                            endTV.setText("截止日期："+ DateUtils.sdf_yyyy_MM_dd.format(hh.getExpiredDate()));
                        }
                    }
                    break;
                case OBTAIN_USER_FAILED:
                    if(isFinishing())
                        return;
                    loaDialog.dismiss();
                    // Network failure is reported through finishDialog rather than as a missing
                    // service.
                    finishDialog("由于网络原因，没有获取到视频医生服务信息，请稍候再试");
                    break;
            }
        }
    };


    /**
     *返回按钮
     * @param view
     */
    public void onBack(View view) {
        finish();
    }
}
