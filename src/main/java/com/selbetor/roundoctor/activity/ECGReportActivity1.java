/*
 * Shows the outcome of one ECG measurement and lets the user act on it. On creation it plays a
 * sound, reads the recorded file into an ECGData, turns the encoded auto-diagnosis into HHResult
 * items, scores them into a level, adds location, patient and device details, and uploads the data
 * through ExecutorThreadUtils. Background work reports back as messages to the handler, keyed by
 * the constants at the top. Those replies set the shared fields uploadECGResult, serverECGId and
 * pdfPath, which later button clicks read. The video-doctor path needs a successful upload, then
 * checks remaining service time, logs in to HHDoctor, gets runtime permissions and places a call;
 * other buttons retry the upload, fetch a third-party PDF report, share over WeChat or finish.
 */
package com.selbetor.roundoctor.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.galmenix.android.sdk.HHDoctor;
import com.galmenix.android.sdk.listener.HHCallListener;
import com.galmenix.android.sdk.listener.HHLoginListener;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXFileObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.selbetor.model.domain.model.AppNotificationMessage;
import com.selbetor.model.domain.model.ECGData;
import com.selbetor.model.domain.model.HHResult;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.ECGDataUtil;
import com.selbetor.model.util.FileUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.adapter.ECGResultAdapter;
import com.selbetor.roundoctor.dao.ECGDao;
import com.selbetor.roundoctor.dao.HHFamliyMemberDao;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.ecgbtutil.ExecutorThreadUtils;
import com.selbetor.roundoctor.service.BaseNotifyObserver;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Serves as its own click listener, WX response handler and Observer. The hardware back key is
 * swallowed, so the screen is normally left through the finish button.
 */
public class ECGReportActivity1 extends BaseActivity implements View.OnClickListener,IWXAPIEventHandler,Observer{
    /**
     * Request code passed to requestPermissions in loginForward and matched again in
     * onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSION_RESULT = 100;

    /**
     * Message codes that handler switches on; a code with no matching case is silently ignored.
     */
    private final int UPLOAD_ECGDATA_FAILED = 410;
    private final int UPLOAD_ECGDATA_SUCCESS = 210;
    /**
     * The message with this code carries the server-side record id as a String, which is stored in
     * serverECGId for report2NaLon.
     */
    private final int UPLOAD_ECGDATA_SERVERID = 211; //上传心电的服务器Id
    private final int DEVICE_GET_NULL = 994;
    private final int DEVICE_IS_BYOTHER_BINDED = 995; //设备已经被别人绑定了
    private final int DEVICE_BIND_FAILED = 998;
    private final int NETWORK_IS_TIMEOUT = 1004;
    private final int DEVICE_BIND_SUCCESS = 999;
    private final int DEVICE_BIND_ING = 991;
    /**
     * Posted by update() with a Bundle of name and value; the handler only dismisses the loading
     * dialog for it.
     */
    private final int ECGDATA_RECEIVE_RESULT = 996;//分析报告的结果
    /**
     * The success message carries an int that handler reads as minutes remaining and compares
     * against 0 and 30.
     */
    private final int CHECK_VIDEODOCTOR_SUCCESS = 6000;
    private final int CHECK_VIDEODOCTOR_FAILED = 6004;

    private final int REPORT_ECGDATA_FAILED = 501;
    private final int REPORT_ECGDATA_SUCCESS = 502;
    /**
     * The success message carries the PDF path, which is cached in pdfPath.
     */
    private final int REPORT_ECGDATA_LIBANG_SUCCESS = 600;//把报告发给第三方时候成功的标记
    private final int REPORT_ECGDATA_LIBANG_FAILED = 601; //同上，失败标记

    /**
     * Carries a String that replaces the loading dialog text.
     */
    private final int SHOW_PROGRESS_DIALOG = 800;

    private TextView uploadTV, okTV;
    private TextView ecgTimeTV, hearTV;
    private TextView ecgTypeTV;
    private ImageView ecgTypeImg;

    private LinearLayout hhDocLyt;
    private LinearLayout thirdLyt;
    private Button shareBtn, overBtn;
    private MediaPlayer mediaPlayer;
    private Patient patient;
    private RegisteredUser registeredUser;
    private String filePath; //心电文件的路径
    private ECGData ecgData;
    /**
     * Set by both the upload-success and upload-failure cases; the video-doctor click reads its
     * name (must be "success") and its value.
     */
    private ResultPassHelper uploadECGResult;
    private ExecutorThreadUtils executorThreadUtils;

    private String idCardNo;
    private List<HHResult> resultLists;

    private View popView;

    private ECGResultAdapter resultAdapter;

    // 微信
    private IWXAPI wxAPI;

    /**
     * Stays null until an UPLOAD_ECGDATA_SERVERID message arrives.
     */
    private String serverECGId;
    /**
     * Once set, a later third-party click opens the viewer directly instead of requesting the
     * report again.
     */
    private String pdfPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //应用运行时，保持屏幕高亮，不锁屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ecgreport1);

        hearTV = (TextView) findViewById(R.id.ecgreport_heart);

        ecgTypeTV=(TextView) findViewById(R.id.ecgreport_type);
        overBtn = (Button) findViewById(R.id.ecgreport_over);
        ecgTimeTV = (TextView) findViewById(R.id.ecgreport_time);
        hhDocLyt = (LinearLayout) findViewById(R.id.ecgreport_hh);
        shareBtn = (Button) findViewById(R.id.ecgreport_2wx);
        thirdLyt = (LinearLayout) findViewById(R.id.ecgreport_libang);
        ecgTypeImg=(ImageView) findViewById(R.id.ecgreport_type_img);

        popView = getLayoutInflater().inflate(R.layout.pop_ecglevel_reson,null);
        okTV = (TextView) popView.findViewById(R.id.popu_ecglev_ok);
        uploadTV= (TextView) findViewById(R.id.ecgreport_upload);

        hhDocLyt.setOnClickListener(this);
        thirdLyt.setOnClickListener(this);
        uploadTV.setOnClickListener(this);
        overBtn.setOnClickListener(this);
        shareBtn.setOnClickListener(this);
        okTV.setOnClickListener(this);

        // handleIntent runs with this activity as the handler, so onReq or onResp can fire for the
        // launching intent.
        wxAPI = WXAPIFactory.createWXAPI(this, CommUtils.WXapp_id);
        wxAPI.handleIntent(getIntent(), this);

        resultLists = new ArrayList<HHResult>();
        resultAdapter = new ECGResultAdapter(ECGReportActivity1.this);

        // idCardNo keys the per-user DAOs and preference lookups; the patient is the one currently
        // selected for that user.
        idCardNo = PreferUtils.getIntance().getIdCardNo();
        String patientId = PreferUtils.getIntance().getSelectedPatid(idCardNo);
        patient = PatientDao.getInstance(idCardNo).getPatientByPatid(patientId);
        registeredUser = RounDoctorApplication.getInstance().getRegisterUser();
        // Falls back to the database when the application holds no cached user.
        if (registeredUser == null) {
            registeredUser = RegisterUserDao.getInstance(idCardNo).getIdCardNo(idCardNo);
        }

        try {
            // Reads a bundled asset through its file descriptor; prepare() is synchronous, so the
            // player is ready for start() once it returns.
            AssetFileDescriptor ad = getAssets().openFd("sounds/stop_ad.mp3");
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(ad.getFileDescriptor(), ad.getStartOffset(), ad.getLength());
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaPlayer.start();

        Intent intent = getIntent();

        // RESULT of 1 means analysis failed. Only the reason from the intent is shown, and
        // onCreate returns before ecgData and executorThreadUtils are set, so no upload happens.
        if(intent.getIntExtra("RESULT",0)==1){
            ecgTypeTV.setText("分析失败");
            reson=getIntent().getStringExtra("RESON");
            finishDialog(reson);
            return;
        }

        filePath = intent.getStringExtra("filename");


        // If parsing yields null, initData returns at once and nothing is shown or uploaded.
        ecgData = FileUtil.parse2Data(filePath);

        // The worker utility receives handler, whose cases consume the replies listed in the
        // constants.
        executorThreadUtils = new ExecutorThreadUtils(handler);
        initData();
    }

    /**
     * Opens PDFActivity on the cached pdfPath.
     */
    protected void skipClassDialog(){
        Intent intent=new Intent(ECGReportActivity1.this,PDFActivity.class);

        intent.putExtra("pdfPath",pdfPath);

        startActivity(intent);
    }

    /**
     * Fills the report views and ecgData, then uploads it, or stores it locally when offline. The
     * loading dialog it shows is dismissed by the handler's upload cases.
     */
    private void initData() {
        if (ecgData == null) {
            return;
        }
        // Codes that obtainLevel raises to level 3; they are filled here, before obtainLevel runs
        // below.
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

        // The range is inclusive: a rate of 60 or 90 is green, while 59 or 91 is red.
        if (ecgData.getHeartRate() <= 90 && ecgData.getHeartRate() >= 60) {
            hearTV.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
        } else {
            hearTV.setTextColor(getResources().getColor(android.R.color.holo_red_light));
        }
        hearTV.setText(String.valueOf(ecgData.getHeartRate()));

        String result = ecgData.getAutoDiagnosisResult();

        try {
            // Each map key is parsed as an int status. A non-numeric key throws, and the catch
            // then appends one status-0 item after any entries already added, so the list can mix
            // real results with the failure item.
            Map<String, String> resultMap = ECGDataUtil.decodeResult(result).getResult();
            Set<Map.Entry<String, String>> entries = resultMap.entrySet();

            Iterator<Map.Entry<String, String>> entryIterator = entries.iterator();
            while (entryIterator.hasNext()) {
                Map.Entry<String, String> ent = entryIterator.next();

                HHResult hhResult = new HHResult();
                hhResult.setStatus(Integer.valueOf(ent.getKey()));
                hhResult.setMessage(ent.getValue());

                resultLists.add(hhResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            HHResult hhResult = new HHResult();
            hhResult.setStatus(0);
            hhResult.setMessage("分析失败");

            resultLists.add(hhResult);
        }


        BDLocation location = RounDoctorApplication.getInstance().getLastLocation();
        if (location != null) {
            // Coordinates are rounded half-up to six decimals; for example, 31.23045678 becomes
            // 31.230457.
            BigDecimal decimal = new BigDecimal(location.getLatitude()).setScale(6, BigDecimal.ROUND_HALF_UP);
            ecgData.setLatitude(decimal.doubleValue());
            decimal = new BigDecimal(location.getLongitude()).setScale(6, BigDecimal.ROUND_HALF_UP);
            ecgData.setLongitude(decimal.doubleValue());

            // Address fallback order: the location's own address, then the saved preference, then
            // a fixed apology text.
            if (location.getAddrStr() != null) {
                ecgData.setAddress(location.getAddrStr());
            } else {
                String addr = PreferUtils.getIntance().getAddress();
                if (!TextUtils.isEmpty(addr)) {
                    ecgData.setAddress(addr);
                } else {
                    ecgData.setAddress("地址由百度提供，没有获取到，抱歉!");
                }
            }
        } else {
            // With no fresh location, saved preference strings are used, and a missing coordinate
            // is recorded as -1.0.
            String address = PreferUtils.getIntance().getAddress();
            String lat = PreferUtils.getIntance().getLatitude();
            String lon = PreferUtils.getIntance().getLongitude();

            if (!TextUtils.isEmpty(address)) {
                ecgData.setAddress(address);
            } else {
                ecgData.setAddress("地址由百度提供，没有获取到，抱歉!");
            }

            if (!TextUtils.isEmpty(lon)) {
                ecgData.setLongitude(Double.valueOf(lon));
            } else {
                ecgData.setLongitude(-1.0);
            }

            if (!TextUtils.isEmpty(lat)) {
                ecgData.setLatitude(Double.valueOf(lat));
            } else {
                ecgData.setLatitude(-1.0);
            }

        }
        // Level comes from the whole result list; an empty list gives 0.
        int level=obtainLevel(resultLists);
        // 诊断结论和测量时间
        StringBuilder diagnosis = new StringBuilder();
        for (HHResult item : resultLists) {
            // Messages are joined with a full-width comma, so items "A" and "B" display as "A，B".
            diagnosis.append(diagnosis.length() > 0 ? "，" : "").append(item.getMessage());
        }
        ecgTypeTV.setText(diagnosis);
        ecgTimeTV.setText(DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(ecgData.getTime()));

        // Level 0 matches no branch and leaves the image as set in the layout.
        if(level==1){
            ecgTypeImg.setImageResource(R.drawable.ecg_level1);
        }else if(level==2){
            ecgTypeImg.setImageResource(R.drawable.ecg_level2);
        }else if(level==3){
            ecgTypeImg.setImageResource(R.drawable.ecg_level3);
        }

        // Reads fields from patient as loaded in onCreate; the patient's id card number becomes
        // the ECG patient id.
        ecgData.setCellphone(patient.getCellPhone());
        ecgData.setRegisteredUserId(idCardNo);
        ecgData.setPatientId(patient.getIdCardNo());

        if (!TextUtils.isEmpty(patient.getName())) {
            ecgData.setPatiName(patient.getName());
        }
        ecgData.setVersion(1);
        // The computed level is stored as the record's score.
        ecgData.setScore(level);

        ecgData.setAgencyId(PreferUtils.getIntance().getThirdAgency(idCardNo));
        ecgData.setEquipmentSerialNo(PreferUtils.getIntance().getSerialNo(idCardNo));

        // The retry counter lives in preferences and is reset for every new report; onClick's
        // upload branch enforces its limit.
        PreferUtils.getIntance().setECGDataUploadCount(0);
        // When offline, the record is saved through ECGDao and the retry label is shown instead of
        // uploading.
        if(!CommUtils.isNetWorkConnected(ECGReportActivity1.this)){
            uploadTV.setVisibility(View.VISIBLE);
            ECGDao.getECGIntance(idCardNo).saveData(ecgData);
            noticeDialog("网络不可用");
            return;
        }

        // Non-cancelable so the user waits for an upload reply; the handler's upload cases dismiss
        // it.
        loaDialog.setCancelable(false);
        loaDialog.show();

        executorThreadUtils.uploadECGData(ecgData, patient);
    }

    /**
     * Initialized when the activity is constructed, so it is empty but non-null when initData adds
     * to it.
     */
    private List<Integer> levelRed=new ArrayList<Integer>();
    /**
     * Returns the highest level over all items: status 0, 1 or 75 gives 1, a status in levelRed
     * gives 3, and any other status gives 2. For example, [1, 27] gives 3, [0, 5] gives 2 and an
     * empty list gives 0.
     */
    private int obtainLevel(List<HHResult> lists){
        int level=0;

        for(HHResult item:lists){
            int status=item.getStatus();
            if(status==0||status==1||status==75){
                if(level==0)level=1;
            }else{
                if(levelRed.contains(status)){
                    if(level<3)level=3;
                }else{
                    if(level<2)level=2;
                }
            }
        }

        return level;
    }

    public void onBack(View v) {
        // Logs out of HHDoctor before finishing, whereas overBtn only finishes.
        HHDoctor.loginOut(ECGReportActivity1.this);
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception from release is only logged, so teardown continues.
            mediaPlayer.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Observes notifications only while started, pairing with deleteObserver in onStop.
        BaseNotifyObserver.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BaseNotifyObserver.getInstance().deleteObserver(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are consumed and answered with a toast pointing to the finish button.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            ToastUtil.showShort(ECGReportActivity1.this,"请点击结束按钮");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // The video-doctor gates run in order: network, an HH uuid, a family-member record for the
        // patient, an upload result, a "success" name and a value without the word 心电图. Passing
        // all of them starts checkVideoDoctor, whose reply lands in the CHECK_VIDEODOCTOR cases.
        if (v == hhDocLyt) {
            if(!CommUtils.isNetWorkConnected(ECGReportActivity1.this)){
                noticeDialog("网络不可用");
                return;
            }

            String uuid = PreferUtils.getIntance().getHHUUid(PreferUtils.getIntance().getIdCardNo());
            if (TextUtils.isEmpty(uuid)) {
                expireDialog("您还未开通视频医生服务，是否购买套餐开通视频医生服务?");
                return;
            }

            if (HHFamliyMemberDao.getInstance(idCardNo).getHHFamilyMemberById(patient.getIdCardNo()) == null) {
                ToastUtil.showShort(ECGReportActivity1.this,
                        "该家庭成员信息添加有误，不可以进行视频医生，请联系客服解决！");
                return;
            }else if(uploadECGResult==null){
                ToastUtil.showShort(ECGReportActivity1.this,
                        "该家庭成员信息添加有误，不可以进行视频医生，请联系客服解决！");
                return;
            }else if(!"success".equals(uploadECGResult.getName())){
                noticeDialog("心电数据尚未同步到医生，原因："+uploadECGResult.getValue());
                return;
            }else if(uploadECGResult.getValue().contains("心电图")){
                noticeDialog(uploadECGResult.getValue());
                return;
            }

            loaDialog.show();

            executorThreadUtils.checkVideoDoctor();
        }
        if (thirdLyt==v) {
            if(!CommUtils.isNetWorkConnected(ECGReportActivity1.this)){
                noticeDialog("网络不可用");
                return;
            }

            // serverECGId is passed as it stands and is null if no UPLOAD_ECGDATA_SERVERID message
            // has arrived yet.
            if(!TextUtils.isEmpty(pdfPath)){
                skipClassDialog();
            }else {
                loaDialog.show();
                executorThreadUtils.report2NaLon(ecgData, patient,serverECGId);
            }
        }
        if(uploadTV==v){
            // The counter is checked before the attempt and incremented after it is dispatched, so
            // values 0, 1 and 2 allow three retries and the fourth click is refused.
            if(PreferUtils.getIntance().getECGDataUploadCount()>2){
                noticeDialog("网络环境不好，不能同步");
                return;
            }

            if(!CommUtils.isNetWorkConnected(ECGReportActivity1.this)){
                // Offline clicks do not increase the counter.
                uploadTV.setVisibility(View.VISIBLE);
                noticeDialog("网络不可用");
                return;
            }

            loaDialog.setCancelable(false);
            loaDialog.show();
            executorThreadUtils.uploadECGData(ecgData, patient);

            int count =PreferUtils.getIntance().getECGDataUploadCount();
            PreferUtils.getIntance().setECGDataUploadCount(count+1);
        }

        if (overBtn == v) {
            // Finishes without the HHDoctor logout done by onBack.
            finish();
        }

        if (shareBtn == v) {
            send2WX();
        }
    }

    /**
     * Parses the stored uuid with Long.valueOf and skips login when HHDoctor already reports a
     * session. Both paths end in loginForward, which dismisses the dialog shown here.
     */
    private void loginHH() {
        String uuid = PreferUtils.getIntance().getHHUUid(PreferUtils.getIntance().getIdCardNo());
        loaDialog.show();
        if (HHDoctor.isLogined(ECGReportActivity1.this)) {
            loginForward();
        } else {
            HHDoctor.login(ECGReportActivity1.this, Long.valueOf(uuid), new HHLoginListener() {
                @Override
                public void onSuccess() {
                    loginForward();
                }

                @Override
                public void onError(String s) {
                    loaDialog.dismiss();
                    ToastUtil.showShort(ECGReportActivity1.this, s);
                }
            });
        }
    }

    /**
     * Before Android M, permissions are granted at install time, so the call starts directly.
     */
    private void loginForward() {
        loaDialog.dismiss();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ECGReportActivity1.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ECGReportActivity1.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ECGReportActivity1.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                callAdult();
            } else {
                ActivityCompat.requestPermissions(ECGReportActivity1.this,
                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                        REQUEST_PERMISSION_RESULT);
            }
        } else {
            callAdult();
        }
    }

    /**
     * grantResults is read by index in the order of the requested array; the first denied
     * permission is named in a toast and the activity finishes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_RESULT) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showShort(ECGReportActivity1.this, "需要开启拨打电话和管理通话的权限");
                finish();
            } else if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showShort(ECGReportActivity1.this, "需要开启相机的权限");
                finish();
            } else if (grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                ToastUtil.showShort(ECGReportActivity1.this, "需要开启录音的权限");
                finish();
            } else {
                callAdult();
            }
        }
    }

    /**
     * Starts the HHDoctor adult call; every callback only logs its event.
     */
    private void callAdult() {
        HHDoctor.callForAdult(ECGReportActivity1.this, new HHCallListener() {
            @Override
            public void onStart(String requester_HH_uuid) {
                Log.i(TAG, "call onStart");
            }

            @Override
            public void onCalling() {
                Log.i(TAG, "call onCalling");
            }

            @Override
            public void onInTheCall() {
                Log.i(TAG, "call onInTheCall");
            }

            @Override
            public void onFinish() {
                Log.i(TAG, "call onFinish");
            }

            @Override
            public void onCallSuccess() {
                Log.i(TAG, "call onCallSuccess");
            }

            @Override
            public void onFail(int i) {
                Log.i(TAG, "call onFail");
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "call onCancel");
            }

            @Override
            public void onLineUpTimeout() {
                Log.i(TAG, "call onLineUpTimeout");
            }

            @Override
            public void onLineUp() {
                Log.i(TAG, "call onLineUp");
            }
        });
    }

    private void send2WX() {

        // A missing WeChat app stops the share before any file is read.
        if (!wxAPI.isWXAppInstalled()) {
            ToastUtil.showShort(ECGReportActivity1.this, "您还未安装微信");
            return;
        }
        // No report to share when the analysis failed or the ECG file could not be read.
        if (ecgData == null) {
            ToastUtil.showShort(ECGReportActivity1.this, "没有获取到心电数据");
            return;
        }

        WXFileObject wxFileObject = new WXFileObject();
        // The file bytes are looked up through CommUtils from the measurement time formatted as
        // yyyyMMddHHmmss plus the patient id; the title is the patient name with a PDF suffix.
        String pathtime = DateUtils.sdf_yyyyMMddHHmmss.format(ecgData.getTime());

        wxFileObject.fileData = CommUtils.inputStreamToByte(pathtime, ecgData.getPatientId());
        WXMediaMessage mediaMessage = new WXMediaMessage(wxFileObject);
        mediaMessage.title = ecgData.getPatiName()+"_心电图.pdf";

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // WXSceneSession sends the file into a chat rather than a timeline or favorites.
        req.scene = SendMessageToWX.Req.WXSceneSession;
        req.transaction = buildTransaction("fileObject");
        req.message = mediaMessage;

        wxAPI.sendReq(req);
    }

    /**
     * Gives each request a distinct tag: for example, "fileObject" followed by the current
     * millisecond count, or the bare count for a null type.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Used when remaining time is negative: confirming opens the purchase screen with type 0, and
     * cancelling only closes the dialog.
     */
    protected void skipPayDialog(String massege) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ECGReportActivity1.this);
        builder.setTitle("友情提示");
        builder.setMessage(massege);
        builder.setPositiveButton("确定", (dialog, which) -> {

            Intent intent = new Intent(ECGReportActivity1.this, ViDocBuyActivity.class);
            intent.putExtra("type", 0);
            startActivity(intent);
            dialog.dismiss();
        });
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * 询问是否继续支付
     */
    protected void payNoticeDialog(String massege) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ECGReportActivity1.this);
        builder.setTitle("友情提示");
        builder.setMessage(massege);
        builder.setPositiveButton("立即续费", (dialog, which) -> {

            Intent intent = new Intent(ECGReportActivity1.this, ViDocBuyActivity.class);
            intent.putExtra("type", 0);
            startActivity(intent);
            dialog.dismiss();
        });
        // Declining renewal still proceeds to loginHH, since the service has time left.
        builder.setNegativeButton("下次再说", (dialog, which) -> {
            dialog.dismiss();
            loginHH();
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Incoming requests need no action on this screen.
     */
    @Override
    public void onReq(BaseReq baseReq) {

    }
    /**
     * Default reason text, later overwritten by the RESON intent extra or by report-failure
     * messages.
     */
    private String reson="测量中有干扰，影响分析，请重试";

    @Override
    public void onResp(BaseResp baseResp) {
        String result = null;

        // Only responses of this type produce a toast; an errCode outside the listed cases leaves
        // result null when passed to the toast.
        if (baseResp.getType() == 5) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    result = "发送成功";
                    break;
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                    result = "发送失败";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    result = "认证被否决";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    result = "用户取消";
                    break;
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    result = "不支持错误";
                    break;
                case BaseResp.ErrCode.ERR_COMM:
                    result = "发送失败，原因：一般错误";
                    break;
            }

            ToastUtil.showShort(ECGReportActivity1.this, result);
        }
    }


    /**
     * Most cases return early when the activity is finishing, so no dialogs open on a closing
     * screen. The server-id and bind-in-progress cases skip that check and only store a value or
     * update text.
     */
    Handler handler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case UPLOAD_ECGDATA_SUCCESS:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    uploadTV.setVisibility(View.GONE);
                    // The success code can still carry a non-"success" name, in which case its
                    // value is shown as a notice.
                    uploadECGResult= (ResultPassHelper) msg.obj;
                    if("success".equals(uploadECGResult.getName())){
                        ToastUtil.showShort(ECGReportActivity1.this,"心电数据同步到和缓视频平台成功");
                    }else {
                        noticeDialog(uploadECGResult.getValue());
                    }
                    break;

                case UPLOAD_ECGDATA_FAILED:
                    if(isFinishing())return;
                    uploadTV.setVisibility(View.VISIBLE);
                    loaDialog.dismiss();
                    // A failed upload is saved locally, and the retry label is shown so the user
                    // can try again.
                    ECGDao.getECGIntance(idCardNo).saveData(ecgData);
                    uploadECGResult= (ResultPassHelper) msg.obj;
                    noticeDialog("心电数据同步失败，原因："+uploadECGResult.getValue());
                    break;
                case UPLOAD_ECGDATA_SERVERID:
                    serverECGId= (String) msg.obj;
                    break;
                case CHECK_VIDEODOCTOR_SUCCESS:
                    // The payload is unboxed before the finishing check. For example, -5 leads to
                    // skipPayDialog, 12 to payNoticeDialog and 45 to loginHH.
                    int min = (int) msg.obj;

                    if(isFinishing())return;
                    loaDialog.dismiss();

                    if (min < 0) {
                        skipPayDialog("您的视频医生服务已过期，是否续费？");
                    } else if (min < 30) {
                        payNoticeDialog("您的视频医生服务即将过期，是否立即续费？");
                    } else {
                        loginHH();
                    }
                    break;

                case CHECK_VIDEODOCTOR_FAILED:
                    String value= (String) msg.obj;

                    if(isFinishing())return;
                    loaDialog.dismiss();
                    ToastUtil.showShort(ECGReportActivity1.this, value);
                    break;
                case NETWORK_IS_TIMEOUT:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    noticeDialog("网络连接超时，请改善网络后重试");
                    break;

                case DEVICE_GET_NULL:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    // The serial number is looked up for the current user and included so support
                    // can identify the device.
                    String serailNo = PreferUtils.getIntance().getSerialNo(PreferUtils.getIntance().getIdCardNo());
                    finishDialog("没有获取到您的设备，请联系客服，您的设备序列号："+serailNo);
                    break;
                case DEVICE_BIND_FAILED:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    String mesg= (String) msg.obj;
                    noticeDialog("绑定失败，原因："+mesg);
                    break;
                case DEVICE_BIND_SUCCESS:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    // After a successful bind the dialog asks for a new measurement before a
                    // video-doctor call.
                    finishDialog("您已成功开通视频医生服务，由于本次测量前未开通视频医生服务，请重新测量心电后，拨打视频医生");
                    break;
                case DEVICE_BIND_ING:
                    loaDialog.setLoadText("正在绑定，请稍候...");
                    break;
                case DEVICE_IS_BYOTHER_BINDED:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    String serialNo = PreferUtils.getIntance().getSerialNo(PreferUtils.getIntance().getIdCardNo());
                    finishDialog("您的设备已被别人绑定，请联系客服，您的设备序列号："+serialNo);
                    break;
                case REPORT_ECGDATA_LIBANG_SUCCESS:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    // Caches the path so later third-party clicks skip the request, then opens the
                    // viewer.
                    pdfPath= (String)msg.obj;
                    skipClassDialog();
                    break;
                case REPORT_ECGDATA_LIBANG_FAILED:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    // The reason is stored in reson, but the dialog shows only a generic failure
                    // text.
                    reson=(String) msg.obj;
                    noticeDialog("发送失败");
                    break;
                case REPORT_ECGDATA_SUCCESS:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    noticeDialog("已发送给医生，请注意查看消息");
                    break;
                case REPORT_ECGDATA_FAILED:
                    if(isFinishing())return;
                    loaDialog.dismiss();
                    // Here the stored reason itself becomes the notice text.
                    reson=(String) msg.obj;
                    noticeDialog(reson);

                    break;
                case SHOW_PROGRESS_DIALOG:
                    if(isFinishing())return;
                    String conte= (String) msg.obj;
                    loaDialog.setLoadText(conte);
                    break;
                case ECGDATA_RECEIVE_RESULT:

                    // The Bundle set by update() is not read; the message only closes the loading
                    // dialog.
                    if(isFinishing())return;
                    loaDialog.dismiss();

                    break;
            }
        }
    };

    /**
     * Used when no HH uuid is stored: confirming opens MyViDocPackActivity, unlike the renewal
     * dialogs, which open ViDocBuyActivity.
     */
    protected void expireDialog(String dc){
        AlertDialog.Builder dialog = new AlertDialog.Builder(ECGReportActivity1.this);
        dialog.setTitle("友情提示");
        dialog.setMessage(dc);
        dialog.setPositiveButton("确定", (dialog1, which) -> {
           Intent intent=new Intent(ECGReportActivity1.this,MyViDocPackActivity.class);
            intent.putExtra("type", 0);
          startActivity(intent);
            dialog1.dismiss();
        });
        dialog.setNegativeButton("取消", (dialog12, which) -> {
            dialog12.dismiss();
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void update(Observable o, Object obj) {
        // Observable calls update on whichever thread notifies, so views are not touched here and
        // the result is posted to handler instead.
        if(obj instanceof AppNotificationMessage){
            AppNotificationMessage mesge= (AppNotificationMessage) obj;

            // The subject match ignores case; other subjects and non-message objects are ignored.
            if("Ecg__ThirdParty_Check_Request".equalsIgnoreCase(mesge.getSubject())){
                Message message=handler.obtainMessage(ECGDATA_RECEIVE_RESULT);
                Bundle bundle=new Bundle();


                String name= ECGDataUtil.getClassByJson(mesge.getMessage());
                String values=ECGDataUtil.getResuByJson(mesge.getMessage());
                String value="";

                // Null or empty JSON extractions become empty strings, so the Bundle never holds
                // null for either key.
                name=TextUtils.isEmpty(name)?"":name;
                value=!TextUtils.isEmpty(values)?values:"";

                bundle.putString("value",value);
                bundle.putString("name", name);
                message.setData(bundle);
                message.sendToTarget();
            }
        }
    }
}
