/*
 * Loads the video-doctor packages on offer, along with yearly and seasonal referral rates, and
 * shows them in a list. A tapped package is handed to WXPayEntryActivity. onCreate starts two
 * background threads that run at the same time. One checks whether the user already holds cards or
 * pending gift transactions and, if so, posts PACKAGE_YOU. The other fills vspLists and map and
 * then posts PACKAGE_SUCCESS or PACKAGE_FAILED. The handler runs these results on the main thread:
 * it closes the loading dialog, feeds the adapter, or shows a notice.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.CompanySettingConstant;
import com.selbetor.model.domain.enumutil.HHGiftCardTransacStatus;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.CompanySetting;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.VideoServicePackage;
import com.selbetor.model.interfaces.inter_other.SelbeTorCompanySet;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.adapter.VDPAdapter;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频医生套餐购买界面
 */
public class ViDocBuyActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private TextView noTV;
    private ListView listView;

    private List<VideoServicePackage>vspLists;
    private VDPAdapter vdpAdapter;
    private String serverUrl;
    private TextView titleSaveTV;
    private String myPhoneNum;
    /**
     * Read from the "type" extra and passed on unchanged to the payment screen as "fromType".
     */
    private int fromType;
    private String idCardNo;
    /**
     * Referral rates under the keys "Year" and "Month", handed to the adapter together with the
     * package list.
     */
    private Map<String, Double> map;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vidoc_buy);

        noTV = (TextView)findViewById(R.id.list_nocontent);
        titleSaveTV = findViewById(R.id.title_save);
        listView = (ListView)findViewById(R.id.vidocbuy_lv);
        vdpAdapter = new VDPAdapter(this);
        listView.setAdapter(vdpAdapter);

        listView.setOnItemClickListener(this);

        // Defaults to 1 when the starting intent carries no "type" extra.
        fromType = getIntent().getIntExtra("type", 1);

        serverUrl = PreferUtils.getIntance().getServerUrl();
        idCardNo = PreferUtils.getIntance().getIdCardNo();
        // The user held by the application is preferred, with a DAO lookup by ID card number as
        // the fallback. If both are null, myPhoneNum stays null and the gift query is sent with a
        // null phone.
        RegisteredUser registerUser = RounDoctorApplication.getInstance().getRegisterUser();
        if (registerUser == null) {
            registerUser =
                    RegisterUserDao.getInstance(idCardNo).getIdCardNo(idCardNo);
        }
        if (registerUser != null) {
            myPhoneNum = registerUser.getCellPhone();
        }
        titleSaveTV.setVisibility(View.INVISIBLE);
        // Both requests run on their own threads, so the held-card dialog may appear before or
        // after the list fills.
        obtainMypack();
        obtainPackages();
    }

    //去网络获得已买套餐情况
    private void obtainMypack() {
        // This thread posts a message only when something is found. A failed or empty check does
        // nothing, and no loading dialog is involved.
        new Thread(() -> {
            List<?> hhCards;
            AuthToken token = CommUtils.refreshToken();
            try{
                // Cards are queried by ID card number alone, with every other filter null. An
                // exception is treated the same as finding no cards.
                hhCards = NetWorkService.createApi(SelbetorHHAccount.class, serverUrl).
                        queryHHCard(NetWorkService.bear + token.getAccess_token(), null, idCardNo, null, null, null, null);
            } catch(Exception e) {
                e.printStackTrace();
                hhCards = null;
            }
            // Any card found is enough, so the gift-transaction query is skipped.
            if(hhCards!=null && hhCards.size()!=0) {
                handler.sendEmptyMessage(PACKAGE_YOU);
                return;
            }else{
                List<?> hhtrans;
                try{
                    // Looks for gift transactions to this phone number that are still in the
                    // pendingGift state.
                    hhtrans= NetWorkService.createApi(SelbetorHHAccount.class,serverUrl).
                            queryHHGiftCardTransaction(NetWorkService.bear + token.getAccess_token(),null,
                                    myPhoneNum, HHGiftCardTransacStatus.pendingGift, null, null);

                } catch(Exception e) {
                    e.printStackTrace();
                    hhtrans=null;
                }
                if(hhtrans!=null && hhtrans.size()!=0){
                    handler.sendEmptyMessage(PACKAGE_YOU);
                    return;
                }
            }
        }).start();
    }

    /**
     * 从网络上获取套餐列表
     */
    private void obtainPackages() {
        // With no network, finishDialog is shown and no thread is started, so the loading dialog
        // never opens.
        if(!CommUtils.isNetWorkConnected(this)){
            finishDialog("网络不可用");
            return;
        }
        // Shown here and dismissed by either the success or the failure message.
        loaDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthToken token = CommUtils.refreshToken();
                    vspLists = NetWorkService.createApi(SelbetorHHAccount.class,serverUrl).
                            queryAvailableServicePackage(NetWorkService.bear + token.getAccess_token());
                    // A null list counts as failure. An empty list still reaches PACKAGE_SUCCESS,
                    // which then shows the no-package notice.
                    if(vspLists==null){
                        handler.sendEmptyMessage(PACKAGE_FAILED);
                        return;
                    }
                    // The rate lookup has its own try, so failing to load rates never fails the
                    // package load; default rates are used instead.
                    try {
                        List<String> shortNameList = new ArrayList<>();
                        shortNameList.add(CompanySettingConstant.hhAnnualCardReferralRate.name());
                        shortNameList.add(CompanySettingConstant.hhSeasonCardReferralRate.name());
                        List<CompanySetting> shortNames = NetWorkService.createApi(SelbeTorCompanySet.class,
                                serverUrl).getByShortNames(NetWorkService.bear + token.getAccess_token(), shortNameList);
                        map = new HashMap<String, Double>();
                        // Only settings whose short name matches are stored. For example, an
                        // annual setting with value "0.6" gives Year = 0.6. If the returned
                        // settings match neither name, the map stays empty and no defaults are
                        // used.
                        if (shortNames != null && !shortNames.isEmpty()) {
                            for (CompanySetting companySetting : shortNames) {
                                if (CompanySettingConstant.hhAnnualCardReferralRate.name().
                                        equals(companySetting.getShortName())) {
                                    map.put("Year", Double.valueOf(companySetting.getValue()));
                                }
                                if (CompanySettingConstant.hhSeasonCardReferralRate.name().
                                        equals(companySetting.getShortName())) {
                                    map.put("Month", Double.valueOf(companySetting.getValue()));
                                }
                            }
                        } else {
                            // When no settings come back, the defaults are Year = 0.5 and Month =
                            // 0.8.
                            map = new HashMap<String, Double>();
                            map.put("Year", 0.5);
                            map.put("Month", 0.8);
                        }
                    } catch (Exception e) {
                        // Any exception, including a non-numeric value that Double.valueOf
                        // rejects, throws away a partly filled map and puts back the defaults.
                        map = new HashMap<String, Double>();
                        map.put("Year", 0.5);
                        map.put("Month", 0.8);
                    }
                    handler.sendEmptyMessage(PACKAGE_SUCCESS);
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(PACKAGE_FAILED);
                }
            }
        }).start();
    }

    private final int PACKAGE_SUCCESS = 100;
    private final int PACKAGE_FAILED = 101;
    private final int PACKAGE_YOU = 102;

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // This case leaves the loading dialog alone; that dialog belongs to the package
                // request.
                case PACKAGE_YOU:
                    if(isFinishing())
                        return;
                    noticePackDialog("您有未使用的视频套餐卡，是否前往查看？");
                    break;
                case PACKAGE_SUCCESS:
                    if(isFinishing())
                        return;
                    loaDialog.dismiss();
                    // On success the list is shown only if it has entries. Otherwise the
                    // no-package notice is shown.
                    if(vspLists==null || vspLists.isEmpty()){
                       noticeDialog("没有获取到视频医生的套餐，请稍候重试");
                    }else{
                        vdpAdapter.setLists(vspLists,map);
                        noTV.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    break;
                case PACKAGE_FAILED:
                    if(isFinishing())
                        return;
                    loaDialog.dismiss();
                    // On failure the notice appears only when no packages are loaded.
                    if(vspLists==null || vspLists.isEmpty()){
                        noticeDialog("没有获取到视频医生的套餐，请稍候重试");
                    }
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //跳转到支付页面
        VideoServicePackage item = (VideoServicePackage)parent.getItemAtPosition(position);
        if(item == null)
            return;
        Intent intent = new Intent(ViDocBuyActivity.this, WXPayEntryActivity.class);
        // The package object is passed in the intent, so its type has to be an extra type that
        // putExtra accepts.
        intent.putExtra("key",item);
        intent.putExtra("fromType", fromType);
        startActivity(intent);
        // The purchase list closes once the payment screen is started.
        finish();
    }
    /**
     * The dialog cannot be dismissed by tapping outside it. "查看" opens MyViDocPackActivity and
     * leaves this screen open underneath.
     */
    protected void noticePackDialog(String word) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("友情提示");
        builder.setMessage(word);
        builder.setPositiveButton("查看",(dialog,which)->{
            Intent intent = new Intent(this, MyViDocPackActivity.class);
            startActivity(intent);
            dialog.dismiss();
        });
        builder.setNegativeButton("取消",(dialog,which)->{
            dialog.dismiss();
        });
        builder.setCancelable(false);
        builder.show();
    }

}
