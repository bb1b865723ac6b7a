/*
 * Shows one stored ECG report: the automatic diagnosis text, the measured intervals and axes, and
 * a 12-lead waveform drawn three leads at a time. It can also upload a record that exists only on
 * the device. initData reads the ECGDataPassHelper from the intent and fills the summary text. It
 * then loads the full ECGData on a worker thread, from a local XML file when the helper has no id
 * and from the server by id otherwise. The worker posts a message code to the main-thread handler.
 * On success that handler runs drawECGWave, which unzips and down-samples all twelve leads into
 * fields, and setPoints passes three of them to LineIntReadView. Upload runs on its own thread,
 * sets ecgId or reson, and reports through the same handler; both back paths return ecgId and
 * position once ecgId is set.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.ECGData;
import com.selbetor.model.domain.model.ECGDataPassHelper;
import com.selbetor.model.domain.model.HHResult;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_other.SelbeTorECGData;
import com.selbetor.model.interfaces.inter_other.SelbeTorToken;
import com.selbetor.model.util.DataUtil;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.ECGDataUtil;
import com.selbetor.model.util.FileUtil;
import com.selbetor.model.util.MD5Util;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.SampleDot;
import com.selbetor.model.util.ZipUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.dao.ECGDao;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.service.BaseNotifyObserver;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.ParseExcepiton;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;
import com.selbetor.roundoctor.view.LineIntReadView;
import com.selbetor.roundoctor.view.MyClickableSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Clicks on the four lead tabs and on the upload button all arrive in onClick, which tells them
 * apart by view identity.
 */
public class ECGFileDetailActivity extends BaseActivity implements View.OnClickListener{

    private RadioGroup ecgWGRadioGroup;
    private RadioButton ecg_wg10;
    private TextView flpTV;
    private TextView fhpTV;
    private TextView waveGainTV;
    private TextView ecgClass;
    private TextView ecgResult;
    private TextView hr;
    private TextView pr;
    private TextView qrs;
    private TextView qtqtc;
    private TextView pqrst;
    private TextView rv5sv1;
    private TextView rv5_sv1;

    private TextView ecgBtn1;
    private TextView ecgBtn2;
    private TextView ecgBtn3;
    private TextView ecgBtn4;
    private View leadBG1;
    private View leadBG2;
    private View leadBG3;
    private View leadBG4;
    /**
     * Index i-1 belongs to lead tab i; setViewColor relies on this array and ecgNames holding the
     * same four tabs in the same order.
     */
    private View leadBGviews[]; /*背景色*/
    private LinearLayout leadLyt1;
    private LinearLayout leadLyt2;
    private LinearLayout leadLyt3;
    private LinearLayout leadLyt4;
    private LineIntReadView lineIntReadView; /*绘制12导联心电图的控件*/

    /**
     * Sizes the sampleDot array; drawECGWave passes slots 0 to 11 in a fixed lead order (aVF, aVL,
     * aVR, V1 to V6, I, II, III).
     */
    private static final int LEADNUM = 12; /*导联数*/
    private static final int ECG_SAMPLE_RATE = 500; /*心电波形数据采样率*/

    /**
     * Message codes for handler; every code used here is distinct, so each maps to exactly one
     * switch case.
     */
    private final int OBTAIN_ECGDATA_SUCCESS = 200;
    private final int OBTAIN_ECGDATA_FAILED = 201;
    private final int OBTAIN_ECGDATA_TIMEOUT = 202;

    private final int UPLOAD_FAILED = 400; /*上传失败*/
    private final int UPLOAD_SUCCESS = 203; /*上传成功*/

    private TextView leadName1;
    private TextView leadName2;
    private TextView leadName3;

    /**
     * Selects the lead group drawn by setPoints: 1 is I/II/III, 2 is aVR/aVL/aVF, 3 is V1 to V3, 4
     * is V4 to V6.
     */
    private int ECGData_Show_Leads = 1; /*当前显示的导联*/
    /**
     * Chooses between the short[] and int[] lead fields in setPoints; it is set in drawECGWave
     * only when the record's version is 0 or 1.
     */
    private int ECGData_Version = 1; /*当前心电的版本号*/

    private ECGData ecgData;/*心电图数据*/

    private ECGDataPassHelper dataPassHelper; /*心电报告信息*/
    private String idCardNo;
    private TextView ecgUpload; /*立即上传*/
    private ResultPassHelper uploadECGResult;/*心电图元数据上传结果*/
    /**
     * Written by the upload thread just before it posts UPLOAD_FAILED, and read by handler when
     * that message is handled.
     */
    private String reson; /*上传失败的原因*/
    /**
     * Taken from the intent with a default of 0; returned to the caller on back and also published
     * in the HHResult status after an upload.
     */
    private int position; /*列表中的位置*/

    /** aVf、aVl、aVr、V1~V6、I、II、III 导联数据*/
    private short[] vfshort, vlshort, vrshort, v1short, v2short, v3short, v4short, v5short, v6short, vishort, viishort, viiishort;

    /**
     * Version 1 leads in the same order as the short[] fields; they are filled only when the
     * record's version is 1.
     */
    private int[] vfInt, vlInt, vrInt, v1Int, v2Int, v3Int, v4Int, v5Int, v6Int, viInt, viiInt, viiiInt;

    /**
     * One down-sampler per lead, built in initData with the 500 samples/s source rate and the
     * target rate chosen from the screen width.
     */
    private SampleDot sampleDot[]; /*减少采样类*/
    /**
     * Reset in initData: 125 for screens up to 800 px wide and 250 otherwise. The output buffers
     * hold rate*10 samples, which is ten seconds of signal: 1250 or 2500 points.
     */
    private  int DESTINATION_SAMPlE_RATE = 125; /*目标采样率*/

    /**
     * Diagnosis codes that getSpanString marks with level 3; filled in initData.
     */
    private List<Integer> levelRed = new ArrayList<Integer>(); /* 红色诊断结果编号*/

    @SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case OBTAIN_ECGDATA_SUCCESS:
                    if (isFinishing()){
                        return;
                    }
                    drawECGWave();
                    break;

                case OBTAIN_ECGDATA_FAILED:
                    if (isFinishing()){
                        return;
                    }
                    // Both load-failure paths dismiss the loader and then show a closing dialog
                    // with a fixed message, not-found for a null result and timeout for an
                    // exception.
                    loaDialog.dismiss();
                    finishDialog("没有获取到心电数据");
                    break;

                case OBTAIN_ECGDATA_TIMEOUT:
                    if (isFinishing()){
                        return;
                    }
                    loaDialog.dismiss();
                    finishDialog("网络连接超时");
                    break;
                case UPLOAD_SUCCESS:
                    if (isFinishing()){
                        return;
                    }
                    // After a successful upload the button is hidden; a failed upload makes it
                    // visible again so the user can retry.
                    ecgUpload.setVisibility(View.INVISIBLE);
                    loaDialog.dismiss();
                    ToastUtil.showShort(ECGFileDetailActivity.this, "上传成功");
                    break;

                case UPLOAD_FAILED:
                    if (isFinishing()){
                        return;
                    }
                    ecgUpload.setVisibility(View.VISIBLE);
                    loaDialog.dismiss();
                    noticeDialog("上传失败，原因：" + reson);
                    break;
            }
        }
    };

	/*存心电id*/
	private long ecgId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ecgfile_detail);

        // Read before initView and initData because the preference lookups, the PatientDao and the
        // ECGDao are all keyed by this value.
        idCardNo = PreferUtils.getIntance().getIdCardNo();
        // initView has to come first: initData writes into the views and calls setViewColor, which
        // reads leadBGviews and ecgNames.
        initView();
        initData();
    }

    private void initView() {
        ecgWGRadioGroup = (RadioGroup)findViewById(R.id.ecg_wgr);
        ecg_wg10 = (RadioButton) findViewById(R.id.ecgfiledetail_wg10);

        flpTV = (TextView) findViewById(R.id.ecgfiledetail_flp);
        fhpTV = (TextView) findViewById(R.id.ecgfiledetail_fhp);

        waveGainTV = (TextView) findViewById(R.id.ecgfiledetail_wg);

        ecgClass = (TextView) findViewById(R.id.ecgfiledetail_type);
        ecgResult = (TextView) findViewById(R.id.ecgfiledetail_result);

        hr = (TextView) findViewById(R.id.ecgfiledetail_hr);
        pr = (TextView) findViewById(R.id.ecgfiledetail_pr);

        qrs = (TextView) findViewById(R.id.ecgfiledetail_qrs);
        qtqtc = (TextView) findViewById(R.id.ecgfiledetail_qtqtc);

        pqrst = (TextView) findViewById(R.id.ecgfiledetail_pqrst);
        rv5sv1 = (TextView) findViewById(R.id.ecgfiledetail_rv5sv1);


        rv5_sv1 = (TextView) findViewById(R.id.ecgfiledetail_rv5_sv1);

        ecgBtn1 = (TextView) findViewById(R.id.ecgfiledetail_lead1);
        ecgBtn2 = (TextView) findViewById(R.id.ecgfiledetail_lead2);
        ecgBtn3 = (TextView) findViewById(R.id.ecgfiledetail_lead3);
        ecgBtn4 = (TextView) findViewById(R.id.ecgfiledetail_lead4);

        leadBG1 = findViewById(R.id.ecgfiledetail_leadbv1);
        leadBG2 = findViewById(R.id.ecgfiledetail_leadbv2);
        leadBG3 = findViewById(R.id.ecgfiledetail_leadbv3);
        leadBG4 = findViewById(R.id.ecgfiledetail_leadbv4);

        leadLyt1 = (LinearLayout) findViewById(R.id.ecgfiledetail_leadlyt1);
        leadLyt2 = (LinearLayout) findViewById(R.id.ecgfiledetail_leadlyt2);
        leadLyt3 = (LinearLayout) findViewById(R.id.ecgfiledetail_leadlyt3);
        leadLyt4 = (LinearLayout) findViewById(R.id.ecgfiledetail_leadlyt4);

        lineIntReadView = (LineIntReadView) findViewById(R.id.ecgfiledetail_wave);

        leadName1 = (TextView) findViewById(R.id.ecgfiledetail_name1);
        leadName2 = (TextView) findViewById(R.id.ecgfiledetail_name2);
        leadName3 = (TextView) findViewById(R.id.ecgfiledetail_name3);

        ecgUpload = (TextView) findViewById(R.id.ecgdetail_upload);

        leadLyt1.setOnClickListener(this);
        leadLyt2.setOnClickListener(this);
        leadLyt3.setOnClickListener(this);
        leadLyt4.setOnClickListener(this);
        ecgUpload.setOnClickListener(this);
        
        // These replace the empty ecgNames array made by the field initializer, which runs before
        // onCreate.
        leadBGviews = new View[]{leadBG1, leadBG2, leadBG3, leadBG4};
        ecgNames = new TextView[]{ecgBtn1, ecgBtn2, ecgBtn3, ecgBtn4};
    }

    private TextView[] ecgNames = new TextView[4];

    private void initData(){
        // Codes added here are drawn with level 3 in getSpanString; every other code except 0, 1
        // and 75 gets level 2.
        levelRed.add(6);
        levelRed.add(7);
        levelRed.add(27);
        levelRed.add(28);
        levelRed.add(30);
        levelRed.add(34);
        levelRed.add(56);
        levelRed.add(57);
        levelRed.add(59);
        levelRed.add(60);
        levelRed.add(62);
        levelRed.add(63);
        levelRed.add(65);
        levelRed.add(66);
        levelRed.add(68);
        levelRed.add(69);
        levelRed.add(71);
        levelRed.add(72);
        levelRed.add(97);

        // Width in pixels; it chooses DESTINATION_SAMPlE_RATE below.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        Intent intent = getIntent();
        dataPassHelper = (ECGDataPassHelper) intent.getSerializableExtra("ecg");
        position = intent.getIntExtra("position", 0);

        // Without a helper the method stops before the samplers, the gain listener or any loading
        // are set up, so the screen stays blank.
        if (dataPassHelper == null) {
            return;
        }

        // A version 0 result is shown as plain text. Otherwise decodeResult yields a map from code
        // to diagnosis, and each entry is appended as a clickable span. A key that is not an
        // integer throws inside the loop: later entries are skipped and the movement method is
        // never set.
        if (dataPassHelper.getVersion() == 0) {
            ecgResult.setText(ECGDataUtil.getResuByJson(dataPassHelper.getAutoDiagnosisResult()));
        } else {
            try {
                for (Map.Entry<String, String> entry : ECGDataUtil.decodeResult(dataPassHelper.getAutoDiagnosisResult()).getResult().entrySet()) {
                    String millicode = entry.getKey(), diagnosis = entry.getValue();
                    int code = Integer.valueOf(millicode);
                    ecgResult.append(getSpanString(diagnosis + " ", code));
                }
                // Without LinkMovementMethod the TextView does not pass touches to the clickable
                // spans, so the diagnosis links would not respond.
                ecgResult.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Any class text that contains the normal-ECG phrase is replaced by one fixed wording;
        // other class text is shown unchanged.
        if (ECGDataUtil.getClassByJson(dataPassHelper.getAutoDiagnosisResult()).contains("正常心电图")) {
            ecgClass.setText("大致正常心电图");
        } else {
            ecgClass.setText(ECGDataUtil.getClassByJson(dataPassHelper.getAutoDiagnosisResult()));
        }
        hr.setText(String.valueOf(dataPassHelper.getHeartRate()) + "bpm");

        // For example, a 720 px wide screen gives 125 and a 1080 px screen gives 250; the else-if
        // branch is taken for every width over 800.
        if (screenWidth <= 800){
            DESTINATION_SAMPlE_RATE = 125;
        }else if (screenWidth > 800){
            DESTINATION_SAMPlE_RATE = 250;
        }

        // Built before any loading starts, because drawECGWave, which runs after a load, reads
        // every slot.
        sampleDot = new SampleDot[LEADNUM];

        for (int i = 0; i < LEADNUM; i++){
            sampleDot[i] = new SampleDot(ECG_SAMPLE_RATE, DESTINATION_SAMPlE_RATE);
        }

        // The box is checked before the listener is attached, so this initial check does not call
        // setPoints. The gain argument halves each time the mm/mV label doubles: 4 for 5, 2 for
        // 10, 1 for 20.
        ecg_wg10.setChecked(true);
        lineIntReadView.setWaveGain(2);
        waveGainTV.setText("10mm/mv");
        ecgWGRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.ecgfiledetail_wg5){
                    lineIntReadView.setWaveGain(4);
                    waveGainTV.setText("5mm/mv");

                    // Redraws the current lead group at the new gain. Before the data has loaded,
                    // the lead arrays passed on are still null.
                    setPoints();
                }if (checkedId == R.id.ecgfiledetail_wg10){
                    lineIntReadView.setWaveGain(2);
                    waveGainTV.setText("10mm/mv");

                    setPoints();
                }if (checkedId == R.id.ecgfiledetail_wg20){
                    lineIntReadView.setWaveGain(1);
                    waveGainTV.setText("20mm/mv");

                    setPoints();
                }
            }
        });

        // Highlights tab 1, matching the default ECGData_Show_Leads of 1.
        setViewColor();
    /*判断心电id是否为空来判断是来自于历史存储心电报告还是来自于通知的心电报告
    * 因为本地心电的id为空*/
        if (dataPassHelper.getId() == null){
            // Only local records show the upload button here; for server records the button keeps
            // its visibility from the layout.
            ecgUpload.setVisibility(View.VISIBLE);
            loaDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    /*从本地XML文件读取心电数据*/
                    ecgData = FileUtil.parse2Data( Environment.getExternalStorageDirectory() + "/ECGDATA/XML/" + DateUtils.sdf_yyyyMMddHHmmss.format(dataPassHelper.getTime()) + ".xml");
                    // The record's file is gone or unreadable: the wait ends with the failure notice.
                    if (ecgData == null) {
                        handler.sendEmptyMessage(OBTAIN_ECGDATA_FAILED);
                        return;
                    }
                    // These fields are copied onto the parsed data because the upload sends this
                    // same object. The serial number and agency come from preferences keyed by
                    // idCardNo.
                    ecgData.setRegisteredUserId(dataPassHelper.getRegisteredUserId());
                    ecgData.setPatientId(dataPassHelper.getPatientId());
                    ecgData.setScore(dataPassHelper.getScore());
                    ecgData.setEquipmentSerialNo(PreferUtils.getIntance().getSerialNo(idCardNo));
                    ecgData.setAgencyId(PreferUtils.getIntance().getThirdAgency(idCardNo));
                    ecgData.setPatiName(dataPassHelper.getPatientName());
                    try {
                        // A failed or empty patient lookup only leaves the cellphone unset; the
                        // waveform is still shown.
                        Patient patient = PatientDao.getInstance(idCardNo).getPatientByPatid(dataPassHelper.getPatientId());
                        if (patient != null){
                            ecgData.setCellphone(patient.getCellPhone());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    handler.sendEmptyMessage(OBTAIN_ECGDATA_SUCCESS); /*显示心电波形*/
                }
            }).start();
        }else{
            obtainECGData();
        }
    }

    /**
     * Builds " diag " with the span covering diag alone, from index 1 to length+1. Codes 0, 1 and
     * 75 get level 1, codes in levelRed get level 3 and all others level 2. Example: code 27 gives
     * level 3 and code 5 gives level 2.
     */
    private CharSequence getSpanString(String diag, int code) {
        SpannableString spanableInfo = new SpannableString(" " + diag + " ");
        int level = 1;
        if (code != 0 && code != 1 && code != 75) {
            if (levelRed.contains(code)) {
                level = 3;
            } else {
                level = 2;
            }
        }
        MyClickableSpan clickableSpan = new MyClickableSpan(ECGFileDetailActivity.this, diag, code, level);
        spanableInfo.setSpan(clickableSpan, 1, diag.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    /**
     * The caller gets the new id only after an upload has set ecgId; until then only RESULT_OK is
     * returned.
     */
    public void onBack(View view) {
        if(ecgId == -1){
            setResult(RESULT_OK);
            finish();
        }else {
            Intent intent = new Intent();
            intent.putExtra("id", ecgId);
            intent.putExtra("position", position);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before the screen finishes, so it reaches the caller.
        if(ecgId == -1){
			/*返回数据*/
            setResult(RESULT_OK);
            finish();
        }else{
            // Extras put through a Bundle end up under the same keys as the direct putExtra calls
            // in onBack, so the caller reads both the same way.
            Intent intent=new Intent();

            Bundle bundle=new Bundle();
            bundle.putLong("id", ecgId);
            bundle.putInt("position", position);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Separate ifs rather than else-if; a view matches at most one branch, and each lead
        // branch recolors the tabs and then redraws.
        if (view == leadLyt1){
            ECGData_Show_Leads = 1;
            setViewColor();
            setPoints();
        }
        if (view == leadLyt2){
            ECGData_Show_Leads = 2;
            setViewColor();
            setPoints();
        }
        if (view == leadLyt3){
            ECGData_Show_Leads = 3;
            setViewColor();
            setPoints();
        }
        if (view == leadLyt4){
            ECGData_Show_Leads = 4;
            setViewColor();
            setPoints();
        }

				/* 上传*/
        if (view == ecgUpload){

            // Without a network connection the screen closes right away instead of only showing
            // the toast.
            if (!CommUtils.isNetWorkConnected(this)) {
                ToastUtil.showShort(this, "网络不可用");
                finish();
                return;
            }

            loaDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // First tries refreshToken. If that yields null or throws, it authorizes with
                    // client credentials using idCardNo and the MD5 of the stored password. The
                    // global token is updated only when that call returns one.
                    AuthToken token = null;
                    try {
                        token = CommUtils.refreshToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(token == null){
                        try {
                            token = NetWorkService.createApi(SelbeTorToken.class,
                                    PreferUtils.getIntance().getServerUrl()).authorize(
                                    NetWorkService.client_credentials, "RegisteredUser",
                                    idCardNo, MD5Util.md5(PreferUtils.getIntance().getPassword()));
                            if(token != null) //如果不为空再更新全局的Token
                                RounDoctorApplication.getInstance().setToken(token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // If both token attempts failed, reading the access token throws, and the
                    // catch below reports the failure through parsException.
                    try {
                        uploadECGResult = NetWorkService.createByteLongApi(
                                SelbeTorECGData.class, PreferUtils.getIntance().getServerUrl()).createECGData(
                                NetWorkService.bear+token.getAccess_token(), ecgData);
                        /* 失败时第二次尝试上传 */
                        Log.e("TAG", "心电数据上传一次");
                        // A second request is sent only when the first returns null or a name
                        // other than "success"; an exception in either attempt goes to the catch.
                        if(uploadECGResult == null || ! "success".equals(uploadECGResult.getName())){
                            uploadECGResult = NetWorkService.createByteLongApi(
                                    SelbeTorECGData.class, PreferUtils.getIntance().getServerUrl()).createECGData(
                                    NetWorkService.bear+token.getAccess_token(), ecgData);
                            Log.e("TAG", "心电数据上传二次");
                        }
                    }  catch (Exception e) {
                        e.printStackTrace();
                        // The exception is mapped to a ResultPassHelper whose value becomes the
                        // shown reason; the token-error value is replaced by the network-timeout
                        // text.
                        ResultPassHelper helper = ParseExcepiton.parsException(e);
                        reson = helper.getValue();
                        if("oauth_token_error".equals(helper.getValue())){
                            reson = "网络连接超时";
                        }
                        handler.sendEmptyMessage(UPLOAD_FAILED);
                        return;
                    }

                    // Null even after the second attempt: a generic retry message is shown.
                    if(uploadECGResult == null){
                        reson = "心电数据上传失败，请稍候重试";
                        handler.sendEmptyMessage(UPLOAD_FAILED);
                        return;
                    }
                    // On a non-success reply the server's value is used as the reason, or the
                    // generic message when that value is empty. On success the local copy is
                    // deleted, keyed by the record time in milliseconds, and the reply value is
                    // read as the new record id.
                    if (!"success".equals(uploadECGResult.getName())) {
                        if (TextUtils.isEmpty(uploadECGResult.getValue())) {
                            reson = "心电数据上传失败，请稍候重试";
                        } else {
                            reson = uploadECGResult.getValue();
                        }
                        handler.sendEmptyMessage(UPLOAD_FAILED);
                        return;
                    }else{
                        /*删除本地数据*/
                        ECGDao.getECGIntance(idCardNo).deleteECGData(dataPassHelper.getTime().getTime());
                    }
                    
        			/*存心电id*/
                    ecgId = Long.valueOf(uploadECGResult.getValue());
                    
                    // Publishes the list position as the status and the new id as message text to
                    // BaseNotifyObserver before the main thread is told of the success.
                    HHResult result = new HHResult();
                    result.setStatus(position);
                    result.setMessage(String.valueOf(ecgId));
                    BaseNotifyObserver.getInstance().setHhResult(result);
                    
                    handler.sendEmptyMessage(UPLOAD_SUCCESS);
                }
            }).start();
        }
    }

    /**
     * Tab i, from 1 to 4, gets the title color on both its bar and its label; the others get a
     * white bar and grey text. Example: with ECGData_Show_Leads 3, only index 2 is highlighted.
     */
    private void setViewColor() {
        for (int i = 1; i <= 4; i++) {
            if(i == ECGData_Show_Leads){
                leadBGviews[i-1].setBackgroundColor(getResources().getColor(R.color.title_back_color));
                ecgNames[i-1].setTextColor(getResources().getColor(R.color.title_back_color));
            } else {
                leadBGviews[i-1].setBackgroundColor(getResources().getColor(R.color.white));
                ecgNames[i-1].setTextColor(getResources().getColor(R.color.color_666666));
            }
        }
    }

    /** 绘制心电*/
    private void drawECGWave() {

        // Runs on the main thread from handler. Everything sits in one try: if a lead fails to
        // decode, the leads before it stay filled and the later ones stay null, but the loader is
        // still dismissed and setPoints still runs.
        try {
            fhpTV.setText(ecgData.getFhp());
            flpTV.setText(ecgData.getFlp());

            pr.setText(ecgData.getPr()+" ms");
            qrs.setText(ecgData.getQrs()+" ms");
            qtqtc.setText(ecgData.getQt()+"/"+ecgData.getQtc()+" ms");
            pqrst.setText(ecgData.getPaxis()+"/"+ecgData.getQrsaxis()+"/"+ecgData.getTaxis()+" °");

            rv5sv1.setText(ecgData.getRv5()+ "/" + ecgData.getSv1() +" mV");

            // The local rv5sv1 hides the TextView field of the same name. The value is the sum of
            // magnitudes: rv5 1.2 and sv1 -0.8 give 2.0 mV.
            float rv5 = 0,sv1 = 0, rv5sv1 = 0;
            try {
                rv5 = (float) ecgData.getRv5();
                sv1 = (float) ecgData.getSv1();
                rv5sv1 = Math.abs(rv5) + Math.abs(sv1);

            } catch (Exception e) {
                e.printStackTrace();
            }
            rv5_sv1.setText(rv5sv1 + " mV");
            // Version 0 leads are gzip bytes turned into shorts; the second argument picks the
            // sampler slot of that lead.
            if(ecgData.getVersion() == 0){
				/*初始化果导联数组*/
                ECGData_Version = 0;

                vfshort = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getaVf())), 0);

                vlshort = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getaVl())), 1);

                vrshort = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getaVr())),2);

                v1short = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getV1())), 3);

                v2short = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getV2())), 4);

                v3short = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getV3())), 5);

                v4short = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getV4())), 6);

                v5short = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getV5())), 7);

                v6short = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getV6())), 8);

                vishort = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getvI())), 9);

                viishort = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getvII())), 10);

                viiishort = sampleReadEcgData(
                        DataUtil.toShortArray(ZipUtil.unGZip(ecgData.getvIII())), 11);
            } else if(ecgData.getVersion() == 1){
                // Version 1 uses the same steps with int samples, and the same slot order as
                // version 0.
                ECGData_Version = 1;

                vfInt = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getaVf())), 0);

                vlInt = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getaVl())), 1);

                vrInt = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getaVr())), 2);

                v1Int = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getV1())), 3);

                v2Int = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getV2())), 4);

                v3Int = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getV3())), 5);

                v4Int = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getV4())), 6);

                v5Int = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getV5())), 7);

                v6Int = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getV6())), 8);

                viInt = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getvI())), 9);

                viiInt = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getvII())), 10);

                viiiInt = sampleReadEcgData(
                        DataUtil.toIntArray(ZipUtil.unGZip(ecgData.getvIII())), 11);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        loaDialog.dismiss();
        setPoints();
    }

    /**
     * Each group clears the view, passes its three arrays for the current version, then sets the
     * three labels in the same order as the arrays.
     */
    private void setPoints() {
        if (ECGData_Show_Leads == 1){
            lineIntReadView.clearView();
            if (ECGData_Version == 0) {
                lineIntReadView.setLinePoint(vishort, viishort, viiishort);
            } else if (ECGData_Version == 1) {
                lineIntReadView.setLinePoint(viInt, viiInt, viiiInt);
            }

            leadName1.setText("I");
            leadName2.setText("II");
            leadName3.setText("III");
        }
        if (ECGData_Show_Leads == 2){
            lineIntReadView.clearView();

            if (ECGData_Version == 0) {
                lineIntReadView.setLinePoint(vrshort, vlshort, vfshort);
            } else if (ECGData_Version == 1) {
                lineIntReadView.setLinePoint(vrInt, vlInt, vfInt);
            }
            leadName1.setText("aVR");
            leadName2.setText("aVL");
            leadName3.setText("aVF");
        }
        if (ECGData_Show_Leads == 3){
            lineIntReadView.clearView();

            if (ECGData_Version == 0) {
                lineIntReadView.setLinePoint(v1short, v2short, v3short);
            } else if (ECGData_Version == 1) {
                lineIntReadView.setLinePoint(v1Int, v2Int, v3Int);
            }
            leadName1.setText("V1");
            leadName2.setText("V2");
            leadName3.setText("V3");
        }
        if (ECGData_Show_Leads == 4){
            lineIntReadView.clearView();

            if (ECGData_Version == 0) {
                lineIntReadView.setLinePoint(v4short, v5short, v6short);
            } else if (ECGData_Version == 1) {
                lineIntReadView.setLinePoint(v4Int, v5Int, v6Int);
            }
            leadName1.setText("V4");
            leadName2.setText("V5");
            leadName3.setText("V6");
        }
    }
    /**
     * 按目标采样率缩减采集点
     */
    private int[] sampleReadEcgData(int[] cacheDatas, int i){
        // Copies the input, down-samples it into a buffer of DESTINATION_SAMPlE_RATE*10 slots, and
        // trims the result to the count SnapshotSample returns. Example: at 125 the buffer has
        // 1250 slots, and a count of 1250 keeps all of them.
        int[] datas = new int[cacheDatas.length];
        for (int j = 0; j < datas.length; j++) {
            datas[j] = cacheDatas[j];
        }

        int newCacheDatas[] = new int[DESTINATION_SAMPlE_RATE*10];
        int eDatas = sampleDot[i].SnapshotSample(datas, datas.length, newCacheDatas, DESTINATION_SAMPlE_RATE*10);
        int[] newEDatas = new int[eDatas];
        for (int j = 0; j < newEDatas.length; j++) {
            newEDatas[j] = newCacheDatas[j];
        }
        return newEDatas;
    }
    /**
     * Same as the int version, except that the samples are widened to int for SnapshotSample and
     * each output value is cast back to short.
     */
    private short[] sampleReadEcgData(short[] cacheDatas, int i){
        int[] datas = new int[cacheDatas.length];

        for (int j = 0; j < datas.length; j++) {
            datas[j] = cacheDatas[j];
        }
        int newCacheDatas[] = new int[DESTINATION_SAMPlE_RATE*10];
        int eDatas = sampleDot[i].SnapshotSample(datas, datas.length, newCacheDatas, DESTINATION_SAMPlE_RATE*10);
        short[] newEDatas = new short[eDatas];
        for (int j = 0; j < newEDatas.length; j++) {
            newEDatas[j] = (short) newCacheDatas[j];
        }
        return newEDatas;
    }
    /**
     * Server records only. With no network the screen closes. Otherwise it fetches by id with a
     * refreshed token. A null reply posts FAILED, and any exception, including a null token, posts
     * TIMEOUT.
     */
    private void obtainECGData() {
        if(!CommUtils.isNetWorkConnected(this)){
            ToastUtil.showShort(this, "网络不可用");
            finish();
            return;
        }
        loaDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AuthToken token = CommUtils.refreshToken();
                    ecgData = NetWorkService.createByteLongApi(SelbeTorECGData.class, PreferUtils.getIntance().getServerUrl()).getECGDataById(
                            NetWorkService.bear+token.getAccess_token(), dataPassHelper.getId());

                    if (ecgData == null) {
                        handler.sendEmptyMessage(OBTAIN_ECGDATA_FAILED);
                        return;
                    } else {
                        handler.sendEmptyMessage(OBTAIN_ECGDATA_SUCCESS);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(OBTAIN_ECGDATA_TIMEOUT);
                }
            }
        }).start();
    }
}
