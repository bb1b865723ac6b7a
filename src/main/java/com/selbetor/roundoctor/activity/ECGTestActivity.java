package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.ecgbtutil.BTConnectStreamThread;
import com.selbetor.roundoctor.ecgbtutil.ECGDataBuffer;
import com.selbetor.roundoctor.ecgbtutil.EcgDataParser24;
import com.selbetor.roundoctor.ecgbtutil.ExecutorThreadUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;
import com.selbetor.roundoctor.view.LineIntReadView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 心电测量：连接已绑定的心电设备，实时画波，采集 10 秒 12 导联数据，分析并保存 XML/PDF，
 * 然后打开报告页面（ECGReportActivity1，extra "filename" = XML 路径）。
 *
 * <p>BTConnectStreamThread and ExecutorThreadUtils both report to {@link #handler}; the codes are
 * theirs (see the constants). Samples arrive on the Bluetooth thread through the parser's
 * listener; they are collected under {@link #dataLock} and drawn on the UI thread.
 *
 * <p>The wave view has three bands, so the 12 leads are shown in the standard groups of three
 * (I/II/III, aVR/aVL/aVF, V1-V3, V4-V6), each for 2.5 s of the measurement, as the columns of the
 * 3 x 4 report layout; each band shows the last 2.5 s of its lead.
 */
public class ECGTestActivity extends BaseActivity implements View.OnClickListener {

    /** Codes sent by BTConnectStreamThread. */
    private final int DRAW_ECG_WAVE = 1000;
    private final int BT_CONNECT_FAILED = 997;
    private final int BT_CONNECTED = 996;
    private final int BT_SENDMSG_FAILED = 993;
    private final int BT_CONNECT_CHECK_OVER = 990;
    private final int BT_CONNECT_DEVICE_ERROR = 899;
    private final int DEVICE_RECONNECTED = 812;
    private final int DEVICE_ISNOT_YOUR = 811;
    /** Sent by both: the stream thread while reconnecting, the auto task while it works. */
    private final int SHOW_PROGRESS_DIALOG = 800;
    /** Codes sent by ExecutorThreadUtils.AutoTask. */
    private final int SAVE_DATA_DISTURB = 810;
    private final int SAVE_PDFXML_FILE = 897;
    /** This screen's own codes. */
    private final int UPDATE_WAVE = 2001;
    private final int COLLECT_OVER = 2002;
    private final int ANALYSE_TIMEOUT = 2003;

    private static final int REQUEST_CODE_BLUETOOTH_ON = 1;

    /** 10 s at 500 Hz: the samples per lead that the analysis takes. */
    private static final int ANALYSE_SAMPLES = 5000;
    private static final int SAMPLE_RATE = 500;
    /** Samples per lead shown at once, and per lead group shown during the measurement (2.5 s). */
    private static final int WINDOW = 1250;
    /** Gain and speed of the PDF report (mm/mV, mm/s). */
    private static final int PDF_GAIN = 10;
    private static final int PDF_SPEED = 25;
    /** LineIntReadView gain divisor: 2 = 10 mm/mV. */
    private static final int VIEW_GAIN = 2;
    /** An auto task that reports nothing within this time is taken as failed. */
    private static final long ANALYSE_TIMEOUT_MS = 120 * 1000L;

    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_MEASURING = 2;
    private static final int STATE_ANALYSING = 3;
    private static final int STATE_OVER = 4;

    private TextView statusTV;
    private LineIntReadView waveView;
    private Button stopBtn;

    private BluetoothAdapter mBtAdapter;
    private BTConnectStreamThread btThread;
    private ExecutorThreadUtils executorThreadUtils;
    private String idCardNo;

    private volatile int state = STATE_IDLE;
    /** Counts measurements; samples from an older stream thread are dropped. */
    private volatile int session = 0;
    private boolean isReceiverRegistered = false;

    private final Object dataLock = new Object();
    /** The record being collected, at most ANALYSE_SAMPLES samples per lead. */
    private List<ECGDataBuffer> ecgDataBuffers = new ArrayList<ECGDataBuffer>();
    private int collected = 0;
    /** Ring buffer of the last WINDOW samples of each lead, for drawing. */
    private final int[][] window = new int[ECGDataBuffer.LEAD_COUNT][WINDOW];
    private int windowPos = 0;
    private int windowCount = 0;
    /** Names of the leads that are off, or null. */
    private String leadOffNames;
    private final AtomicBoolean drawPending = new AtomicBoolean(false);

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) return;
            switch (msg.what) {
            /** 蓝牙已连接 */
            case BT_CONNECTED:
                if (!isStreaming()) return;
                statusTV.setText("设备已连接，正在检测设备...");
                break;

            /** 设备检测正常，开始画波 */
            case DRAW_ECG_WAVE:
                if (!isStreaming()) return;
                waveView.clearView();
                statusTV.setText("设备连接正常，正在准备测量...");
                break;

            /** 检测结束，开始接收数据 */
            case BT_CONNECT_CHECK_OVER:
                if (!isStreaming()) return;
                state = STATE_MEASURING;
                statusTV.setText("请保持安静，正在测量...");
                break;

            /** 画波、更新测量进度 */
            case UPDATE_WAVE:
                drawPending.set(false);
                if (state == STATE_MEASURING || state == STATE_CONNECTING) {
                    drawWave();
                }
                break;

            /** 10 秒数据采集完成，开始分析 */
            case COLLECT_OVER:
                if (state != STATE_ANALYSING) return;
                drawWave();
                startAnalyse();
                break;

            /** 蓝牙重新连接中（测量线程）或分析进度（分析任务） */
            case SHOW_PROGRESS_DIALOG:
                String text = (String) msg.obj;
                if (state == STATE_ANALYSING) {
                    loaDialog.setLoadText(text);
                } else if (isStreaming()) {
                    // The stream stalled: the record must be 10 s without a gap, so it starts again.
                    resetCollection();
                    statusTV.setText(text);
                }
                break;

            /** 重新连接成功 */
            case DEVICE_RECONNECTED:
                if (!isStreaming()) return;
                state = STATE_MEASURING;
                statusTV.setText("重新连接成功，请保持安静，正在测量...");
                break;

            /** 不是本人绑定的设备 */
            case DEVICE_ISNOT_YOUR:
                if (!isStreaming()) return;
                state = STATE_OVER;
                stopStream();
                statusTV.setText("该设备不是您绑定的设备");
                finishDialog("该心电设备不是您绑定的设备，无法测量。请使用您绑定的设备，或在设备信息中解绑后重新绑定");
                break;

            /** 连接失败、数据传输异常 */
            case BT_CONNECT_FAILED:
                if (!isStreaming()) return;
                String reason = (String) msg.obj;
                failed(TextUtils.isEmpty(reason) ? "设备蓝牙没有连接成功，请重启设备后测量" : reason);
                break;

            case BT_SENDMSG_FAILED:
                if (!isStreaming()) return;
                failed("向心电设备发送指令失败，请重新打开设备后测量");
                break;

            case BT_CONNECT_DEVICE_ERROR:
                if (!isStreaming()) return;
                failed("心电设备数据传输中断，请重新打开设备后测量");
                break;

            /** 信号受干扰，无法分析：报告页面显示"分析失败"和原因 */
            case SAVE_DATA_DISTURB:
                if (state != STATE_ANALYSING) return;
                removeMessages(ANALYSE_TIMEOUT);
                loaDialog.dismiss();
                state = STATE_OVER;
                Intent disturbed = new Intent(ECGTestActivity.this, ECGReportActivity1.class);
                disturbed.putExtra("RESULT", 1);
                disturbed.putExtra("RESON", "心电信号受到干扰，无法分析。请保持安静、放松，确认电极贴好后重新测量");
                startActivity(disturbed);
                finish();
                break;

            /** 分析完成，XML 和 PDF 已保存 */
            case SAVE_PDFXML_FILE:
                if (state != STATE_ANALYSING) return;
                removeMessages(ANALYSE_TIMEOUT);
                loaDialog.dismiss();
                String xmlPath = (String) msg.obj;
                if (TextUtils.isEmpty(xmlPath)) {
                    failed("保存心电数据失败，请确认存储空间后重新测量");
                    return;
                }
                state = STATE_OVER;
                Intent intent = new Intent(ECGTestActivity.this, ECGReportActivity1.class);
                intent.putExtra("filename", xmlPath);
                startActivity(intent);
                finish();
                break;

            case ANALYSE_TIMEOUT:
                if (state != STATE_ANALYSING) return;
                loaDialog.dismiss();
                failed("心电数据分析失败，请重新测量");
                break;
            }
        }
    };

    /** 搜索设备（本地没有保存设备蓝牙地址时） */
    private final BroadcastReceiver buleToothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && ("ALX SPP".equals(device.getName()) || "WWKECG".equals(device.getName()))) {
                    // Unregistered first, so the finished broadcast of cancelDiscovery is not
                    // taken as "nothing found".
                    unRegisterReceiver();
                    mBtAdapter.cancelDiscovery();
                    connect(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                unRegisterReceiver();
                if (state == STATE_CONNECTING && btThread == null) {
                    state = STATE_OVER;
                    statusTV.setText("没有搜索到心电设备");
                    failed("没有搜索到心电设备，请确认设备电源已打开后重新测量");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 测量时保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_ecgtest);
        statusTV = (TextView) findViewById(R.id.ecg_test_status);
        waveView = (LineIntReadView) findViewById(R.id.ecg_test_wave);
        stopBtn = (Button) findViewById(R.id.ecg_test_stop);
        stopBtn.setOnClickListener(this);
        waveView.setWaveGain(VIEW_GAIN);

        idCardNo = PreferUtils.getIntance().getIdCardNo();
        executorThreadUtils = new ExecutorThreadUtils(handler);

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            statusTV.setText("该手机不支持蓝牙");
            finishDialog("您的手机不支持蓝牙，无法测量心电");
            return;
        }
        if (!mBtAdapter.isEnabled()) {
            statusTV.setText("请打开手机蓝牙");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);// 请求打开BT
            startActivityForResult(enableIntent, REQUEST_CODE_BLUETOOTH_ON);
        } else {
            startMeasure();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
            if (resultCode == Activity.RESULT_OK) {
                startMeasure();
            } else {
                ToastUtil.showShort(this, "测量心电需要开启蓝牙");
                finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == stopBtn) { // 停止测量
            state = STATE_OVER;
            stopStream();
            finish();
        }
    }

    /**
     * 开始一次测量：连接保存的设备；没有保存设备地址时先搜索设备。
     */
    private void startMeasure() {
        if (isFinishing()) return;
        session++;
        resetCollection();
        waveView.clearView();
        state = STATE_CONNECTING;
        statusTV.setText("正在连接设备...");

        String mac = PreferUtils.getIntance().getECGDeviceBTMAC(idCardNo);
        if (!TextUtils.isEmpty(mac) && BluetoothAdapter.checkBluetoothAddress(mac)) {
            connect(mBtAdapter.getRemoteDevice(mac));
        } else {
            // BTConnectStreamThread checks the device's serial against the bound one when no
            // address is stored, and stores the address when they agree.
            statusTV.setText("正在搜索心电设备...");
            btThread = null;
            registerReceiver();
            mBtAdapter.startDiscovery();
        }
    }

    private void connect(BluetoothDevice device) {
        if (isFinishing() || state != STATE_CONNECTING) return;
        statusTV.setText("正在连接设备...");
        btThread = new BTConnectStreamThread(device, handler, new SampleListener(session));
        btThread.start();
    }

    /** @return true while a stream thread of this screen is connecting or measuring */
    private boolean isStreaming() {
        return state == STATE_CONNECTING || state == STATE_MEASURING;
    }

    /**
     * Stops the stream thread (sends the stop command, drains and closes the socket). The stop
     * waits and reads, so it runs on its own thread.
     */
    private void stopStream() {
        final BTConnectStreamThread thread = btThread;
        btThread = null;
        if (thread != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    thread.stopBlueTooth();
                }
            }, "ecg-bt-stop").start();
        }
    }

    /**
     * Ends the measurement and offers to measure again.
     */
    private void failed(String reason) {
        state = STATE_OVER;
        stopStream();
        statusTV.setText(reason);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("友情提示");
        builder.setMessage(reason);
        builder.setPositiveButton("重新测量", (dialog, which) -> {
            dialog.dismiss();
            if (!mBtAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_CODE_BLUETOOTH_ON);
            } else {
                startMeasure();
            }
        });
        builder.setNegativeButton("退出", (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Starts the auto task with the collected 10 s; its answer is SAVE_PDFXML_FILE (XML path)
     * or SAVE_DATA_DISTURB.
     */
    private void startAnalyse() {
        stopStream();
        statusTV.setText("正在分析心电数据...");

        // AutoTask reads the patient block from the application's user and has no fallback.
        if (RounDoctorApplication.getInstance().getRegisterUser() == null) {
            RegisteredUser user = RegisterUserDao.getInstance(idCardNo).getIdCardNo(idCardNo);
            if (user != null) {
                RounDoctorApplication.getInstance().setRegisterUser(user);
            } else {
                state = STATE_OVER;
                finishDialog("没有获取到用户信息，请重新登录后测量");
                return;
            }
        }

        List<ECGDataBuffer> record;
        synchronized (dataLock) {
            record = new ArrayList<ECGDataBuffer>(ecgDataBuffers);
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ecgDataBuffer", record);
        // The recorder sends no pace marks: an empty mark per sample.
        map.put("paceBuffer", new int[ANALYSE_SAMPLES]);
        map.put("Gain", PDF_GAIN + "mm/mV");
        map.put("Speed", PDF_SPEED + "mm/s");
        // Recording bandwidth of the recorder; the app applies no filter of its own.
        map.put("FilterBase", "0.05Hz");
        map.put("FilterMC", "150Hz");
        map.put("FilterAC", "");
        map.put("waveGain", PDF_GAIN);
        map.put("waveSpeed", PDF_SPEED);
        map.put("waveSingleDisplay_Switch", 0);
        map.put("filterOffset", 0);

        loaDialog.setLoadText("正在分析心电数据...");
        loaDialog.show();
        handler.sendEmptyMessageDelayed(ANALYSE_TIMEOUT, ANALYSE_TIMEOUT_MS);
        executorThreadUtils.startAutoTask(map);
    }

    private void resetCollection() {
        synchronized (dataLock) {
            ecgDataBuffers = new ArrayList<ECGDataBuffer>();
            collected = 0;
            windowPos = 0;
            windowCount = 0;
            leadOffNames = null;
        }
    }

    /**
     * Draws the current lead group and shows the progress; runs on the UI thread.
     */
    private void drawWave() {
        int[][] leads = new int[3][];
        int seconds;
        int group;
        String offNames;
        synchronized (dataLock) {
            seconds = collected / SAMPLE_RATE;
            group = collected >= ANALYSE_SAMPLES ? 3 : (collected / WINDOW) % 4;
            offNames = leadOffNames;
            if (windowCount > 0) {
                int n = Math.min(windowCount, WINDOW);
                int oldest = (windowPos - n + WINDOW) % WINDOW;
                for (int b = 0; b < 3; b++) {
                    int[] ring = window[group * 3 + b];
                    int[] lead = new int[WINDOW];
                    // Before 2.5 s have arrived the band starts flat at the first sample.
                    int pad = WINDOW - n;
                    Arrays.fill(lead, 0, pad, ring[oldest]);
                    for (int i = 0; i < n; i++) {
                        lead[pad + i] = ring[(oldest + i) % WINDOW];
                    }
                    leads[b] = lead;
                }
            }
        }
        if (leads[0] != null) {
            waveView.setLinePoint(leads[0], leads[1], leads[2]);
        }
        if (state == STATE_ANALYSING) {
            return;
        }
        String groupNames = ECGDataBuffer.LEAD_NAMES[group * 3] + "、" + ECGDataBuffer.LEAD_NAMES[group * 3 + 1]
                + "、" + ECGDataBuffer.LEAD_NAMES[group * 3 + 2];
        if (offNames != null) {
            statusTV.setText("导联脱落：" + offNames + "，请检查电极是否贴好");
        } else {
            statusTV.setText("正在测量 " + seconds + " 秒 / " + (ANALYSE_SAMPLES / SAMPLE_RATE)
                    + " 秒，请保持安静（" + groupNames + " 导联）");
        }
    }

    /**
     * Receives the samples on the Bluetooth thread. Lead-off starts the record again, since the
     * 10 s must be of attached electrodes; the first ANALYSE_SAMPLES samples make the record.
     */
    private class SampleListener implements EcgDataParser24.EcgDataGetListener {
        private final int mySession;

        SampleListener(int mySession) {
            this.mySession = mySession;
        }

        @Override
        public void GetEcgData(int[] voltages, int samples, boolean[] isLeadOff, boolean isLeadOffFeat) {
            if (voltages == null || samples <= 0) return;
            boolean over = false;
            synchronized (dataLock) {
                if (mySession != session || !isStreaming()) return;
                int count = Math.min(samples, voltages.length / ECGDataBuffer.LEAD_COUNT);
                for (int s = 0; s < count; s++) {
                    for (int lead = 0; lead < ECGDataBuffer.LEAD_COUNT; lead++) {
                        window[lead][windowPos] = voltages[s * ECGDataBuffer.LEAD_COUNT + lead];
                    }
                    windowPos = (windowPos + 1) % WINDOW;
                }
                windowCount = Math.min(windowCount + count, WINDOW);

                String off = null;
                if (isLeadOffFeat && isLeadOff != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < isLeadOff.length && i < ECGDataBuffer.LEAD_COUNT; i++) {
                        if (isLeadOff[i]) {
                            if (sb.length() > 0) sb.append("、");
                            sb.append(ECGDataBuffer.LEAD_NAMES[i]);
                        }
                    }
                    if (sb.length() > 0) off = sb.toString();
                }
                leadOffNames = off;
                if (off != null) {
                    ecgDataBuffers = new ArrayList<ECGDataBuffer>();
                    collected = 0;
                } else {
                    int need = Math.min(count, ANALYSE_SAMPLES - collected);
                    if (need > 0) {
                        int[] part = need == count ? voltages
                                : Arrays.copyOf(voltages, need * ECGDataBuffer.LEAD_COUNT);
                        ecgDataBuffers.add(new ECGDataBuffer(part, need));
                        collected += need;
                    }
                    if (collected >= ANALYSE_SAMPLES) {
                        state = STATE_ANALYSING;
                        over = true;
                    }
                }
            }
            if (over) {
                handler.sendEmptyMessage(COLLECT_OVER);
            } else if (drawPending.compareAndSet(false, true)) {
                handler.sendEmptyMessage(UPDATE_WAVE);
            }
        }
    }

    /**
     * 注册蓝牙设备广播
     */
    private void registerReceiver() {
        if (isReceiverRegistered) return;
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(buleToothReceiver, filter);
        isReceiverRegistered = true;
    }

    /**
     * 注销蓝牙设备广播
     */
    private void unRegisterReceiver() {
        if (!isReceiverRegistered) return;
        isReceiverRegistered = false;
        try {
            unregisterReceiver(buleToothReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        state = STATE_OVER;
        stopStream();
        if (isReceiverRegistered && mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        unRegisterReceiver();
        handler.removeCallbacksAndMessages(null);
        if (loaDialog != null && loaDialog.isShowing()) {
            loaDialog.dismiss();
        }
        super.onDestroy();
    }
}
