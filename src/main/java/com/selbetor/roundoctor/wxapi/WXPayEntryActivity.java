/*
 * Runs the purchase screen for a video-service package and takes payment through WeChat Pay,
 * Alipay or UnionPay. onCreate and initData fill the screen from the package passed in the intent
 * and start obtaInfo, which on a worker thread works out the referral discount rate and whether
 * this is a first purchase needing a referrer phone. The pay button goes through an optional
 * referrer check to buyPackPayType, which computes the charged amount and starts the order request
 * for the checked payment method. Every worker thread reports back only by posting codes to the
 * main-thread handler, which updates the UI. When activation is checked, a successful payment
 * starts a timer that polls the account before the user is logged in and forwarded.
 */
package com.selbetor.roundoctor.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.galmenix.android.sdk.HHDoctor;
import com.galmenix.android.sdk.listener.HHLoginListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;
import com.selbetor.model.domain.enumutil.CompanySettingConstant;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.CompanySetting;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.PayResult;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.domain.model.VideoServicePackage;
import com.selbetor.model.interfaces.inter_other.SelbeTorCompanySet;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.RegexUtil;
import com.selbetor.model.util.StringUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.galmenix.CallSelectorAct;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the WeChat SDK event handler: handleIntent in onCreate and onNewIntent delivers WeChat
 * responses to onReq and onResp on this instance.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler, View.OnClickListener {
    private TextView inputMoney, moneyNameTV, vaildTV;
    private EditText commPhonET;
    private Button recharBtn;
    private CheckBox wxCB, aliCB, unionCB,activePackCB;
    private IWXAPI wxAPI;
    private String money;
    private VideoServicePackage vsp;
    /**
     * Message codes posted to the handler by worker threads; each value must stay distinct from
     * every other code the handler switches on.
     */
    public final int NET_WORK_FAILED = 3;
    public final int UNIONPAY_TN = 2;
    public final int WXPAY_ID = 5;
    public final int ALIPAY_ID = 6;
    public final int ALIPAY_RESULT = 7;
    public final int PAY_SWITCH = 10;

    private final int GET_REGISTERUSER = 200;
    private final int GET_REGISTERUSER_FAILED = 201;
    private final int OVER_ORDER_STATE_SUCCESS = 300;
    private final int OVER_ORDER_STATE_FAILED = 301;
    private final int REQUEST_PERMISSION_RESULT = 302;
    private final int OBTAIN_INFO_SUCCESS = 303;
    private final int CHECK_PHONE_IS_EXISTS = 310;
    private final int CHECK_PHONE_NO_EXISTS = 311;
    private final int CHECK_PHONE_ERROR = 312;
    private int fromType;
    private ProgressDialog mLoadingDialog = null;
    /**
     * Passed unchanged as the mode argument to the UnionPay plugin when a transaction number
     * arrives.
     */
    private final String mMode = "00";
    private String baseUrl;
    private CompanySetting comSet;
    private String userIdCardNo;
    private boolean activePackState;//是否激活套餐
    private String userPhone;
    private String commPhone;
    /**
     * Multiplier applied to the price in buyPackPayType; obtaInfo may replace it with a
     * server-provided referral rate, and it is reset to 1.0 whenever the discount does not apply.
     */
    private float cardRate = 1.0f;//卡费率

    /**
     * Compared with the return value of UPPayAssistEx.startPay to decide whether to offer
     * installing the UnionPay plugin.
     */
    public final int PLUGIN_VALID = 0;
    public final int PLUGIN_NOT_INSTALLED = -1;
    public final int PLUGIN_NEED_UPGRADE = 2;
    /**
     * 判断是否是首次购买套餐
     */
    private boolean isFirstBuyPack;
    /**
     * 定时器计数
     */
    private int count=0;

    /**
     * Order matters: the WeChat API object must exist before handleIntent and before initView
     * wires the WeChat checkbox, and userPhone must be set before a referrer phone can be compared
     * with it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        wxAPI = WXAPIFactory.createWXAPI(this, CommUtils.WXapp_id);
        wxAPI.handleIntent(getIntent(), this);
        // The ID card number keys every server call on this screen and the local user lookup
        // below.
        userIdCardNo = PreferUtils.getIntance().getIdCardNo();
        baseUrl = PreferUtils.getIntance().getServerUrl();
        RegisteredUser user = RounDoctorApplication.getInstance().getRegisterUser();
        // Falls back to the local user store when the application holds no cached user.
        if (user == null) {
            user = RegisterUserDao.getInstance(userIdCardNo).getIdCardNo(userIdCardNo);
        }
        userPhone=user.getCellPhone();
        initView();
        initData();
    }

    /**
     * Binds the views; the activation checkbox gets its listener later in initData, not here.
     */
    private void initView() {
        inputMoney = (TextView) findViewById(R.id.rech_d_money);
        moneyNameTV = (TextView) findViewById(R.id.rech_d_name);
        vaildTV = (TextView) findViewById(R.id.rech_d_vaildtime);
        recharBtn = (Button) findViewById(R.id.rech_d_pay);
        commPhonET=findViewById(R.id.rech_d_commphone);

        wxCB = (CheckBox) findViewById(R.id.pay_cb_wx);
        aliCB = (CheckBox) findViewById(R.id.pay_cb_ali);
        unionCB = (CheckBox) findViewById(R.id.pay_cb_uni);
        activePackCB=findViewById(R.id.pay_open_package);
        wxCB.setOnClickListener(this);
        aliCB.setOnClickListener(this);
        vaildTV.setOnClickListener(this);
        unionCB.setOnClickListener(this);
        recharBtn.setOnClickListener(this);
    }
    /**
     * WeChat is the default method, so the three checkboxes start with only WeChat checked.
     */
    private void initData() {
        wxCB.setChecked(true);
        aliCB.setChecked(false);
        unionCB.setChecked(false);
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // Without the serialized package under "key" the method returns early, leaving prices
        // empty and the activation checkbox without its change listener.
        vsp = (VideoServicePackage) intent.getSerializableExtra("key");
        fromType = intent.getIntExtra("fromType", 1);
        if (vsp == null) {
            return;
        }
        // Captures the checkbox's initial state; the listener installed at the end keeps the field
        // in step afterwards.
        activePackState = activePackCB.isChecked();
        moneyNameTV.setText(vsp.getName());
        inputMoney.setText(String.valueOf(vsp.getMarkedPrice()));
        // Only Year and Month units trigger obtaInfo (1 selects the annual rate setting, 2 the
        // season rate); any other unit leaves cardRate at 1.0 and isFirstBuyPack false.
        if (vsp.getUnit().name().equals("Year")) {//判断点几显示不同的有效期
            vaildTV.setText("有效期：" + vsp.getPeriod() +  "年");
            obtaInfo(1);
        } else if (vsp.getUnit().name().equals("Month")) {
            vaildTV.setText("有效期：" + vsp.getPeriod() + "个月");
            obtaInfo(2);
        }
        //激活套餐的状态随复选框同步
        activePackCB.setOnCheckedChangeListener((buttonView, isChecked) -> activePackState=isChecked);
    }

    /***
     * 查询推荐奖励是否已使用、推荐费率及账号有效期，判断是否是首次购买套餐
     */
    private void obtaInfo(int type) {
        // With no network the screen is closed through finishDialog instead of guessing the
        // discount.
        if (!CommUtils.isNetWorkConnected(this)) {
            finishDialog("网络不可用，请确认网络环境是否良好");
            return;
        }
        // Network calls run off the main thread; results land in the cardRate and isFirstBuyPack
        // fields, and only the first-purchase case posts a message to the UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // helper holds the referrer-bonus answer; honghuEx keeps the account-expiration
                // answer only when its name is "success".
                ResultPassHelper helper = null,honghuEx = null;
                AuthToken at = null;
                try {
                    at = CommUtils.refreshToken();
                    String ss = NetWorkService.bear + at.getAccess_token();
                    SelbetorHHAccount api = NetWorkService.createApi(SelbetorHHAccount.class, baseUrl);
                    helper = api.checkIfRefererBonusUsed(ss, userIdCardNo);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Each lookup has its own try, so a failure in one still lets the others run and
                // leaves the previous value of cardRate in place.
                try {
                    //获取费率
                    at = CommUtils.refreshToken();
                    // For example type 1 reads the annual-card rate; a returned setting value
                    // "0.8" makes cardRate 0.8.
                    String shortName = type == 1 ?
                            CompanySettingConstant.hhAnnualCardReferralRate.name() :
                            CompanySettingConstant.hhSeasonCardReferralRate.name();
                    SelbeTorCompanySet cs = NetWorkService.createApi(SelbeTorCompanySet.class, baseUrl);
                    CompanySetting xx = cs.getByShortName(NetWorkService.bear + at.getAccess_token(), shortName);
                    if (xx != null) {
                        cardRate = Float.valueOf(xx.getValue());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                try {
                    //沿用上面获取的令牌查询账号有效期
                    SelbetorHHAccount api = NetWorkService.createApi(SelbetorHHAccount.class, baseUrl);
                    // at still holds the token from the rate block, or from the bonus block if
                    // that refresh threw.
                    ResultPassHelper expiration = api.checkYuanyuanAccountExpiration(NetWorkService.bear + at.getAccess_token(), userIdCardNo);
                    if (expiration != null && "success".equals(expiration.getName())) {
                        honghuEx = expiration;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Without a bonus answer nothing changes: isFirstBuyPack stays false and no
                // referrer field is shown.
                if (helper == null) {
                    return;
                }
                // A value "true" means the bonus was already used, so this is not a first
                // purchase; for example an expiration value of -1 then resets the rate to 1.0,
                // while 0 or more keeps the fetched rate.
                if (helper.getName().equalsIgnoreCase("success")) {
                    if (helper.getValue().equalsIgnoreCase("true")) {
                        if (honghuEx != null) {
                            if ("success".equals(honghuEx.getName())) {
                                if (Integer.valueOf(honghuEx.getValue()) < 0) {// 0 还是不到效期！
                                    cardRate = 1.0f;//费率
                                }
                            }
                        }
                        isFirstBuyPack = false;
                    } else {
                        // First purchase: the handler shows the referrer phone field and ticks the
                        // activation checkbox.
                        isFirstBuyPack = true;
                        handler.sendEmptyMessage(OBTAIN_INFO_SUCCESS);
                    }
                }
            }
        }).start();
    }

    /**
     * 返回首页
     *
     * @param view
     */
    public void onBack(View view) {
        finish();
    }

    /**
     * A missing data intent is treated as a user cancel; otherwise the "pay_result" extra decides
     * between success, cancel and failure.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            noticeDialog("用户取消了支付");
            return;
        }
        // Assumes the result intent carries extras with a non-null "pay_result" string.
        String str = data.getExtras().getString("pay_result");
        if (str.equalsIgnoreCase("success")) {
            // With activation requested, success starts order polling instead of closing at once.
            if(activePackState){
                showProgressDialog();
            }else{
                finishDialog("支付成功！");
            }

        } else {
            if ("cancel".equalsIgnoreCase(str)) {
                noticeDialog("用户取消了支付");
            } else {
                noticeDialog("支付失败！");
            }
        }
    }

    /**
     * The three payment checkboxes are kept mutually exclusive by hand: each click sets its own
     * box and clears the other two.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rech_d_pay://支付
                // The displayed price text is read back here and later parsed as a number by
                // buyPackPayType.
                money = inputMoney.getText().toString().trim();
                if (!CommUtils.isNetWorkConnected(this)) {
                    ToastUtil.showShort(this, "网络不可用");
                    return;
                }
                // First purchases must pass referrer validation; an empty phone opens the discount
                // prompt, a malformed or own phone shows a toast, and a plausible phone goes to
                // the server check, which calls buyPackPayType only when the referrer's service is
                // valid.
                if (isFirstBuyPack) {//首次购买套餐
                    commPhone = commPhonET.getText().toString().trim();
                    if (TextUtils.isEmpty(commPhone)) {
                        commNoticeDialog();
                        return;
                    }
                    if (!RegexUtil.phone(commPhone)) {
                        ToastUtil.showShort(this, "推荐人的手机号码有误");
                        return;
                    }
                    // Compares the referrer with the buyer's own cell phone loaded in onCreate.
                    if(userPhone.equals(commPhone)){
                        ToastUtil.showShort(this, "不能填写本人的手机号");
                        return;
                    }
                    // Returns here because payment continues asynchronously from the
                    // CHECK_PHONE_IS_EXISTS handler case.
                    checkPhonExist();
                    return;
                }
                buyPackPayType();
                break;
            // If WeChat is not installed the box is unchecked again, leaving no method selected
            // until another is chosen.
            case R.id.pay_cb_wx:
                wxCB.setChecked(true);
                aliCB.setChecked(false);
                unionCB.setChecked(false);
                // registerApp runs only after confirming WeChat is installed.
                if (!wxAPI.isWXAppInstalled()) {
                    wxCB.setChecked(false);
                    noticeDialog("您的手机没有安装微信");
                    return;
                }
                wxAPI.registerApp(CommUtils.WXapp_id);
                break;
            case R.id.pay_cb_ali:
                aliCB.setChecked(true);
                wxCB.setChecked(false);
                unionCB.setChecked(false);
                break;
            // On Android M and later the phone-state permission is requested first; the box is
            // then checked in onRequestPermissionsResult rather than here.
            case R.id.pay_cb_uni:
                //动态获取电话权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permission = ContextCompat.checkSelfPermission(WXPayEntryActivity.this, "android.permission.READ_PHONE_STATE");
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        //请求电话权限
                        ActivityCompat.requestPermissions(WXPayEntryActivity.this, new String[]{"android.permission.READ_PHONE_STATE"}, REQUEST_PERMISSION_RESULT);
                        return;
                    }
                    unionCB.setChecked(true);
                    aliCB.setChecked(false);
                    wxCB.setChecked(false);
                } else {
                    unionCB.setChecked(true);
                    aliCB.setChecked(false);
                    wxCB.setChecked(false);
                }
                break;
            // Shows the package note as the detail for the validity line.
            case R.id.rech_d_vaildtime:
                noticeDialog(vsp.getNote());
                break;
        }
    }

    /**
     * Asks the server whether the referrer phone has an unexpired service and posts
     * CHECK_PHONE_IS_EXISTS, CHECK_PHONE_NO_EXISTS or CHECK_PHONE_ERROR.
     */
    private void checkPhonExist(){
        new Thread(()->{
            try{
                AuthToken token = CommUtils.refreshToken();
                // Uses createLongApi here, unlike the other calls on this screen, which use
                // createApi.
                SelbetorHHAccount api = NetWorkService.createLongApi(SelbetorHHAccount.class, baseUrl);
                ResultPassHelper helper = api.checkYuanyuanAccountExpirationByPhone(NetWorkService.bear + token.getAccess_token(), commPhone);
                if (helper == null) {
                    handler.sendEmptyMessage(CHECK_PHONE_NO_EXISTS);
                } else {
                    if ("success".equals(helper.getName())) {
                        // A value of -1 marks the referrer invalid; 0 or above counts as valid. A
                        // null answer or a non-success name is also treated as invalid.
                        if (Integer.valueOf(helper.getValue()) < 0) {// 0 是当天过期。
                            handler.sendEmptyMessage(CHECK_PHONE_NO_EXISTS);
                            return;
                        }
                        handler.sendEmptyMessage(CHECK_PHONE_IS_EXISTS);
                    } else {
                        handler.sendEmptyMessage(CHECK_PHONE_NO_EXISTS);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                // On any error the discount is dropped before the error message is posted.
                cardRate=1.0f;
                handler.sendEmptyMessage(CHECK_PHONE_ERROR);
            }
        }).start();
    }

    //区分是 银联， 微信 阿里支付
    private void buyPackPayType() {
        // Converts the price to hundredths and applies the rate. Example: "99.00" with cardRate
        // 0.8f gives 9900 times 0.800000011920929, about 7920.0001, rounded to one decimal as
        // 7920.0, then cast to the int 7920.
        double mm = Double.valueOf(money)*100;
        mm = mm * (double)cardRate;//推荐费率
        // BigDecimal rounds half up to one decimal place; the int cast below then drops that
        // decimal, so 1691.5 becomes 1691.
        BigDecimal bigDecima = new BigDecimal(mm).setScale(1, BigDecimal.ROUND_HALF_UP);
        float rM = bigDecima.floatValue();
        int money = (int) rM;
        // The checkbox order decides which method is used; if none is checked, for example after
        // WeChat was found missing or the permission was denied, the user is asked to choose one.
        if (wxCB.isChecked()) {
            if (!wxAPI.isWXAppInstalled()) {
                wxCB.setChecked(false);
                noticeDialog("您的手机没有安装微信");
                return;
            }
            getSerivalWXPay(money);
        } else if (unionCB.isChecked()) {
            getSerivalUnionPay(money);
        } else if (aliCB.isChecked()) {
            getSerivalAliPay(money);
        } else {
            noticeDialog("请选择支付方式");
        }
    }


    /**
     * Handles only the phone-state request made by the UnionPay checkbox and reads
     * grantResults[0], the single permission requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_RESULT) {
            // On denial all three boxes are cleared, so a later pay tap asks for a payment method.
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showShort(this, "银行卡支付需要您的电话权限");
                unionCB.setChecked(false);
                aliCB.setChecked(false);
                wxCB.setChecked(false);
            } else {
                unionCB.setChecked(true);
                aliCB.setChecked(false);
                wxCB.setChecked(false);
            }
        }
    }

    /**
     * Returns the type followed by the current epoch milliseconds, or only the milliseconds when
     * type is null.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Builds a WeChat PayReq from the server's JSON string and hands it to WeChat; the outcome
     * comes back later through onResp.
     */
    protected void doStartWeiXin(final ResultPassHelper helper) {
        if (helper == null) {
            return;
        }
        // An "error_occur" answer starts no payment and shows nothing.
        if ("error_occur".equals(helper.getName())) {
            return;
        }
        try {
            // Every listed key must be present; a missing key throws JSONException, which is
            // logged and no request is sent.
            JSONObject json = new JSONObject(helper.getValue());
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.packageValue = json.getString("package");
            req.sign = json.getString("sign");
            // The raw server JSON is also written to a file after sending.
            wxAPI.sendReq(req);
            StringUtil.writException2File("/sdcard/wx.txt",helper.getValue().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the UnionPay plugin with the transaction number; the result returns through
     * onActivityResult.
     */
    public void doStartUnionPayPlugin(Activity activity, String tn, String mode) {
        int ret = UPPayAssistEx.startPay(this, null, null, tn, mode);
        // Only the upgrade and not-installed codes prompt; any other return value is taken as the
        // plugin having started.
        if (ret == PLUGIN_NEED_UPGRADE || ret == PLUGIN_NOT_INSTALLED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("完成购买需要安装银联支付控件，是否安装？");
            // The button labelled 确定 is placed as the negative button and starts the plugin
            // installation; the 取消 button only dismisses.
            builder.setNegativeButton("确定",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            UPPayAssistEx.installUPPayPlugin(WXPayEntryActivity.this);
                            dialog.dismiss();
                        }
                    });

            builder.setPositiveButton("取消",
                    (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
    }

    //银联支付
    private void getSerivalUnionPay(final int money) {
        // The loading dialog stays up until the handler receives one of the result codes and
        // dismisses it.
        mLoadingDialog = ProgressDialog.show(this, "", "正在创建订单, 请稍候...", true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    AuthToken at = CommUtils.refreshToken();
                    SelbeTorCompanySet cs = NetWorkService.createApi(SelbeTorCompanySet.class, baseUrl);
                    // The result is stored in the shared comSet field; the WeChat and Alipay flows
                    // overwrite the same field.
                    comSet = cs.getByShortName(NetWorkService.bear + at.getAccess_token(), CompanySettingConstant.chinapayEnable.name());
                    // The method is blocked only when the setting exists and its value is not
                    // "true"; a missing setting lets payment proceed.
                    if(comSet!=null){
                        if(!("true".equals(comSet.getValue()))){
                            Message msg = handler.obtainMessage(PAY_SWITCH);
                            msg.obj = "由于系统维护暂不支持银联支付，请选择其它方式进行充值";
                            handler.sendMessage(msg);
                            return;
                        }
                    }

                    SelbetorHHAccount api = NetWorkService.createApi(SelbetorHHAccount.class, baseUrl);
                    // The server receives the computed amount, package ID, referrer phone, rate
                    // and activation flag, so it can check the same discount.
                    ResultPassHelper helper = api.getUnionTransactionNo(NetWorkService.bear + at.getAccess_token(),
                            userIdCardNo, money, vsp.getId(), commPhone,cardRate,activePackState);//码有包年、包月ID
                    if (helper == null) {
                        handler.sendEmptyMessage(NET_WORK_FAILED);
                        return;
                    }
                    // An "error_occur" name or a null value posts NET_WORK_FAILED; any other name
                    // with a value is taken as the transaction number.
                    if (helper.getName().equals("error_occur")) {
                        handler.sendEmptyMessage(NET_WORK_FAILED);
                    } else if (helper.getName() != null) {
                        if (helper.getValue() != null) {
                            String tn = helper.getValue();
                            Message message = handler.obtainMessage(UNIONPAY_TN);
                            message.obj = tn;
                            handler.sendMessage(message);
                        } else {
                            handler.sendEmptyMessage(NET_WORK_FAILED);
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.sendEmptyMessage(NET_WORK_FAILED);
                }

            }
        }).start();
    }

    //微信支付
    private void getSerivalWXPay(final int money) {
        // Same sequence as the UnionPay flow, but the "success" answer is passed whole to the
        // handler, which builds the WeChat request from its value.
        mLoadingDialog = ProgressDialog.show(this, "", "正在创建订单, 请稍候...", true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    AuthToken at = CommUtils.refreshToken();
                    SelbeTorCompanySet cs = NetWorkService.createApi(SelbeTorCompanySet.class, baseUrl);
                    comSet = cs.getByShortName(NetWorkService.bear + at.getAccess_token(),
                            CompanySettingConstant.wepayEnable.name());
                    if(comSet!=null){
                        if(!("true".equals(comSet.getValue()))){
                            Message msg = handler.obtainMessage(PAY_SWITCH);
                            msg.obj = "由于系统维护暂不支持微信支付，请选择其它方式进行充值";
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                    SelbetorHHAccount api = NetWorkService.createApi(SelbetorHHAccount.class, baseUrl);
                    ResultPassHelper helper = api.getWepayPrepayId(NetWorkService.bear + at.getAccess_token(),
                            userIdCardNo, money, vsp.getId(),commPhone,cardRate,activePackState);//其实有包年，包月ID
                    if (helper == null) {
                        handler.sendEmptyMessage(NET_WORK_FAILED);
                        return;
                    }
                    // Only "error_occur" and "success" names post a message.
                    if ("error_occur".equals(helper.getName())) {
                        handler.sendEmptyMessage(NET_WORK_FAILED);
                    } else if ("success".equals(helper.getName())) {
                        Message message = handler.obtainMessage(WXPAY_ID);
                        message.obj = helper;
                        handler.sendMessage(message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.sendEmptyMessage(NET_WORK_FAILED);
                }
            }
        }).start();
    }

    /***
     * 支付宝
     */
    private void getSerivalAliPay(int money) {
        // The same thread both creates the order and runs the Alipay payment, posting ALIPAY_ID
        // first so the loading dialog is closed before Alipay's own screen appears.
        mLoadingDialog = ProgressDialog.show(this, "", "正在创建订单, 请稍候...", true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    AuthToken at = CommUtils.refreshToken();
                    SelbeTorCompanySet cs = NetWorkService.createApi(SelbeTorCompanySet.class, baseUrl);
                    comSet = cs.getByShortName(NetWorkService.bear + at.getAccess_token(),
                            CompanySettingConstant.alipayEnable.name());
                    if(comSet!=null){
                        if(!("true".equals(comSet.getValue()))){
                            Message msg = handler.obtainMessage(PAY_SWITCH);
                            msg.obj = "由于系统维护暂不支持支付宝支付，请选择其它方式进行充值";
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                    SelbetorHHAccount api = NetWorkService.createApi(SelbetorHHAccount.class, baseUrl);
                    ResultPassHelper helper = api.getAlipayOrder(NetWorkService.bear + at.getAccess_token(),
                            userIdCardNo, money, vsp.getId(),commPhone,cardRate,activePackState);//ID有包年，包月
                    if (helper == null) {
                        handler.sendEmptyMessage(NET_WORK_FAILED);
                        return;
                    }
                    if ("error_occur".equals(helper.getName())) {
                        handler.sendEmptyMessage(NET_WORK_FAILED);
                    } else if ("success".equals(helper.getName())) {
                        handler.sendEmptyMessage(ALIPAY_ID);
                        // payV2 blocks until the Alipay flow ends, which is why it runs on this
                        // worker thread; its result map is posted as ALIPAY_RESULT.
                        PayTask alipay = new PayTask(WXPayEntryActivity.this);
                        //orderInfo完整的符合支付宝参数规范的订单信息
                        Map<String, String> result = alipay.payV2(helper.getValue(), true);
                        Message msg = handler.obtainMessage(ALIPAY_RESULT);
                        msg.obj = result;
                        handler.sendMessage(msg);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    handler.sendEmptyMessage(NET_WORK_FAILED);
                }
            }
        }).start();
    }

    /**
     * setIntent keeps getIntent current for this reused instance before WeChat parses the new
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        wxAPI.handleIntent(intent, this);
    }

    /**
     * Requests from WeChat only show a short toast.
     */
    @Override
    public void onReq(BaseReq baseReq) {
        ToastUtil.showShort(this, "BaseReq");
    }

    /**
     * Maps the WeChat error code to a message; only the exact success text leads to polling or
     * closing, and any other code shows its text as a toast.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        String result = null;
        // Responses of any other type are ignored.
        if (baseResp.getType() == 5) {//微信支付的回调
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = "支付成功";
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    result = "支付失败，原因：一般错误";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "用户取消";
                    break;
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                    result = "发送失败";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = "认证被否决";
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    result = "不支持错误";
                    break;
                default:
                    break;
            }
            if ("支付成功".equals(result)) {
                if(activePackState){
                    showProgressDialog();
                }else{
                    finishDialog("支付成功！");
                }
            } else {
                ToastUtil.showShort(this, result);
            }
        }
    }

    //1,轮询检测是否保存成功，保存成功清除counttimer等
    private Timer timer;
    /**
     * Timer task created by showProgressDialog; the handler cancels the timer on either order
     * result.
     */
    private OrderDealTimeTask orderDTask;
    /**
     * Number of account checks made; it is never reset, so it counts across every polling run on
     * this screen.
     */
    private int orderState_deal = 0;

    /**
     * Starts polling after a successful payment with activation; nothing starts if the activity is
     * already finishing.
     */
    private void showProgressDialog() {
        if(isFinishing()){
            return;
        }
        timer = new Timer();
        orderDTask = new OrderDealTimeTask();
        // With one tick per second, the first account check runs after 8 seconds and then every 8
        // seconds until the handler cancels the timer.
        timer.schedule(orderDTask, 0, 1000); //每秒计数，每8秒检查一次订单
        mLoadingDialog = ProgressDialog.show(this, "", "正在更新订单，请稍候...", true);
    }

    /**
     * Runs on the Timer's own thread, so checkYuanYuanAccount and its network call run off the
     * main thread.
     */
    class OrderDealTimeTask extends TimerTask {
        /***
         * 计数并定期检查订单是否更新
         */
        @Override
        public void run() {
            count++;
           // count is a field that is never reset, so a second polling run continues from the old
           // value.
           if(count%8==0){
               checkYuanYuanAccount();
           }
            Log.e("TAG", "定时器：" + count);
        }
    }

    /**
     * Reads the account from the server and reports success or failure through the handler.
     */
    private void checkYuanYuanAccount() {
        try {
            // The counter rises before the request, so a call that throws still uses up one check.
            orderState_deal++;
            Log.e("TAG", "定时器中CHECK方法调度数：" + orderState_deal);
            AuthToken at = CommUtils.refreshToken();
            SelbetorHHAccount api = NetWorkService.createApi(SelbetorHHAccount.class, baseUrl);
            HHAccount account = api.getHHAccount(NetWorkService.bear + at.getAccess_token(), userIdCardNo);
            // A null account ends polling with the failure message at once.
            if (account == null) { //更新失败
                handler.sendEmptyMessage(OVER_ORDER_STATE_FAILED);
                return;
            } else {
                // On the third or later check, an account that was found still ends in failure;
                // only the first two checks can report success.
                if (orderState_deal >= 3) {
                    handler.sendEmptyMessage(OVER_ORDER_STATE_FAILED);
                    return;
                }
                // Success stores the account's HH ID for this ID card number and caches the
                // account in the application before the handler logs in with it.
                PreferUtils.getIntance().setHHUUid(userIdCardNo, account.getHhId());
                RounDoctorApplication.getInstance().setHhAccount(account);
                handler.sendEmptyMessage(OVER_ORDER_STATE_SUCCESS);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs in with the HH ID saved by checkYuanYuanAccount; the stored text must parse as a long.
     */
    private void loginHH() {
        loaDialog.show();
        // On success the call selector opens; on error the message is shown and this screen
        // closes.
        HHDoctor.login(this, Long.valueOf(PreferUtils.getIntance().getHHUUid(userIdCardNo)), new HHLoginListener() {
            @Override
            public void onSuccess() {
                loginForward();
            }

            @Override
            public void onError(String error) {
                loaDialog.dismiss();
                ToastUtil.showShort(WXPayEntryActivity.this, error);
                finish();
            }
        });
    }

    private void loginForward() {
        loaDialog.dismiss();
        startActivity(new Intent(this, CallSelectorAct.class));
        finish();
    }

    /**
     * Created with the main thread's looper because the field is initialised when the activity is
     * constructed, so every case may touch views; each case first returns if the activity is
     * finishing.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // An empty or missing transaction number is reported as a network failure instead
                // of starting the plugin.
                case UNIONPAY_TN://获取银联交易号
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    if (message.obj == null || (((String) message.obj).length() == 0)) {
                        noticeDialog("网络连接失败,请重试!");
                    } else {
                        String tn = (String) message.obj;
                        doStartUnionPayPlugin(WXPayEntryActivity.this, tn, mMode);
                    }
                    break;
                // Cancels polling; fromType 2 just closes the screen, otherwise a loaded package
                // leads to the HH login.
                case OVER_ORDER_STATE_SUCCESS://成功
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    if (timer != null) {
                        timer.cancel();
                    }
                    if(fromType==2){
                        finish();
                        return;
                    }
                    if (vsp != null) {
                        loginHH();
                    }
                    break;
                // Cancels polling and closes the screen through finishDialog with the failure
                // message.
                case OVER_ORDER_STATE_FAILED://失败
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    if (timer != null) {
                        timer.cancel();
                    }
                    finishDialog("由于网络原因，您的订单没有更新成功，请您联系客服");
                    break;
                // PayResult wraps the map returned by payV2; only status "9000" counts as success.
                case ALIPAY_RESULT://支付宝支付结果
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    // The map arrives from the Alipay worker thread through message.obj.
                    Map<String, String> resultMap = (Map<String, String>) message.obj;
                        // 判断resultStatus为9000则代表支付成功,表示支付成功
                    PayResult alipayResult = new PayResult(resultMap);
                    String resultStatus = alipayResult.getResultStatus();
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if(activePackState){
                            showProgressDialog();
                        }else{
                            finishDialog("支付成功");
                        }
                    } else {
                        ToastUtil.showShort(WXPayEntryActivity.this, "支付失败");
                    }
                    break;
                // The referrer was confirmed, so payment continues with the current cardRate.
                case CHECK_PHONE_IS_EXISTS://用户手机号是有效的
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    buyPackPayType();
                    break;
                // An invalid referrer only shows a dialog; the user can edit the phone and tap pay
                // again.
                case CHECK_PHONE_NO_EXISTS://推荐人手机号码无效
                    if (isFinishing()) {
                        return;
                    }
                    noticeDialog("推荐人视频医生服务过期或未开通视频医生服务,不可作为推荐人");
                    break;
                // cardRate was already reset to 1.0 by checkPhonExist before this message was
                // posted.
                case CHECK_PHONE_ERROR:
                    if (isFinishing()) {
                        return;
                    }
                    noticeDialog("由于网络问题，推荐人的号码查询失败，请稍候支付");
                    break;
                // The message carries the server answer, which doStartWeiXin turns into the WeChat
                // request.
                case WXPAY_ID://获取微信预支付信息成功
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    ResultPassHelper helper = (ResultPassHelper) message.obj;
                    doStartWeiXin(helper);
                    break;
                // Only closes the loading dialog; the Alipay result arrives later as
                // ALIPAY_RESULT.
                case ALIPAY_ID:
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    break;
                case NET_WORK_FAILED:// 网络请求失败
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    ToastUtil.showShort(WXPayEntryActivity.this, "请求失败，请稍候重试");
                    break;
                // Shows the text sent when a payment method is switched off on the server; empty
                // text shows nothing.
                case PAY_SWITCH:
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    String msg=(String) message.obj;
                    if(!TextUtils.isEmpty(msg)){
                        noticeDialog(msg);
                    }
                    break;
                case GET_REGISTERUSER://获取用户信息成功
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    break;
                case GET_REGISTERUSER_FAILED://获取用户信息失败
                    if (isFinishing()) {
                        return;
                    }
                    if (mLoadingDialog != null) {
                        mLoadingDialog.dismiss();
                    }
                    break;
                // Runs after initData has installed the checkbox listener, so ticking the box here
                // also sets activePackState to true.
                case OBTAIN_INFO_SUCCESS:
                    if (isFinishing()) {
                        return;
                    }
                    commPhonET.setVisibility(View.VISIBLE);
                    activePackCB.setChecked(true);
                    break;
            }
        }
    };


    //若我{第一次购买套餐}，{且不填写手机推荐号码或者是推荐是有效的}，则点击支付按钮，弹出框提示叙述：不能享受到折扣是否填写推荐
    protected void commNoticeDialog() {
        // Offers filling in a referrer or paying at full price; the dialog cannot be dismissed by
        // tapping outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("友情提示");
        String msg = "",btn1 = "";
        // Title and message are filled in only when the phone field is still empty.
        if (TextUtils.isEmpty(commPhonET.getText().toString().trim())) {
            btn1 = "填写号码";
            msg = "您未填写推荐人的手机号码，不能享受折扣，是否填写推荐人的手机号码？";
        }
        builder.setMessage(msg);
        // The fill-in button just closes the dialog so the user can type a number.
        builder.setPositiveButton(btn1,(dialog, which) -> dialog.dismiss());
        // Paying without a referrer sets the rate to 1.0 before computing the amount, so no
        // discount applies.
        builder.setNegativeButton("继续支付", (dialog, which) -> {
            cardRate = 1.0f;//不能享受折扣
            buyPackPayType();
            dialog.dismiss();
        });
        builder.setCancelable(false);
        builder.show();
    }
}
