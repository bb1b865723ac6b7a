/*
 * Runs an RFCOMM link to one Bluetooth ECG device on its own thread and feeds every received chunk
 * to an EcgDataParser24, reporting progress and errors to a Handler as integer message codes.
 * run() makes the socket and retries connect, then getIOStream() opens the streams, does the
 * device check and sets isReceiveBTData to start a polling loop that sleeps 16 ms per poll. If
 * data stops after it has started flowing, the socket is closed and one more full
 * connect-and-receive cycle is tried. stopBlueTooth(), called from another thread, shares the
 * volatile flags and the socket fields with run() and ends both loops.
 */
package com.selbetor.roundoctor.ecgbtutil;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.StringUtil;
import com.selbetor.roundoctor.utils.PreferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.UUID;

@SuppressWarnings("unused")
public class BTConnectStreamThread extends Thread  {

    private final String TAG = "BTCONNTHREAD";

    /**
     * Integer "what" codes posted to the handler; several are unused here, and what each one shows
     * is up to the code that handles them.
     */
    private final int DRAW_ECG_WAVE = 1000;
    private final int BT_CONNECT_FAILED = 997;
    private final int BT_CONNECTED = 996;
    private final int BT_SENDMSG_FAILED = 993;
    private final int BLUETOOTH_DETACHED = 991;
    private final int BT_CONNECT_CHECK_OVER = 990;
    private final int BT_CONNECT_DEVICE_ERROR = 899;
    private final int DEVICE_RECONNECTED = 812;
    private final int SHOW_PROGRESS_DIALOG = 800;
    private final int DEVICE_ISNOT_YOUR = 811;
    BluetoothDevice btDevice;
    private BluetoothSocket socket;
    Handler handler;
    private OutputStream mmOutStream;
    private InputStream mmInStream;//InputStream对象
    /**
     * Size of the read buffer, 15360 bytes; one read passes at most this many bytes to the parser.
     */
    private static final int BUFSIZ = 1024 * 15;
    EcgDataParser24 ecgParser24;
    //SPP Profile UUID
    private static final UUID MY_UUID = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Flags read by the run() thread and written by callers on other threads, so they are
     * volatile; isReceiveBTData keeps a receive loop going and isFirstReceData records that the
     * first loop got real data.
     */
    public volatile boolean isReceiveBTData=false,isFirstReceData=false;
    /**
     * isTestEcgStop is set only by stopBlueTooth and tells run() not to try the second connection.
     */
    private volatile boolean isSecondReceData =false,isTestEcgStop=false;
    /**
     * Only builds and initializes the parser and stores the device and handler; no socket exists
     * until run() creates one.
     */
    public BTConnectStreamThread(BluetoothDevice btm, Handler h, EcgDataParser24.EcgDataGetListener l) {
        ecgParser24 = new EcgDataParser24(l);
        ecgParser24.EcgDataParserInit();
        handler = h;
        btDevice = btm;
    }

    /**
     * Never throws: a missing stream or a failed write is turned into a BT_SENDMSG_FAILED message,
     * so callers continue as if the write had gone out.
     */
    private void btCThreadwrite(byte[] buffer) {
        if (mmOutStream != null) {

            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(BT_SENDMSG_FAILED);
            }
        } else {
            handler.sendEmptyMessage(BT_SENDMSG_FAILED);
        }

    }

    /**
     * True whenever a socket object is held, which covers the time between createSocket and a
     * successful connect; closeSocket resets it to false.
     */
    public boolean btCThreadisConnected() {
        if (socket != null) {
            return true;
        } else
            return false;
    }

    /**
     * Stops the session: clears the receive flags so run() exits its loops, and sets isTestEcgStop
     * so no second connection follows.
     */
    public void stopBlueTooth(){
        try {
            isFirstReceData =false;
            isReceiveBTData=false;
            isTestEcgStop = true;
            btCThreadwrite(EcgDataParser24.PackEcgDeivceStop());
            Thread.sleep(4L);
            boolean ava = true;
            while (ava) {
                isFirstReceData =false;
                if (mmInStream != null) {

                    // Drains input until a read returns nothing, resending the stop packet each
                    // round; with available() at 0 the array is empty, read returns 0 and the loop
                    // ends.
                    byte[] buftemp = new byte[mmInStream.available()];
                    int size = mmInStream.read(buftemp);
                    if (size > 0) {

                    } else {
                        ava = false;
                    }
                    btCThreadwrite(EcgDataParser24.PackEcgDeivceStop());
                    Thread.sleep(2L);
                } else {
                    ava = false;
                }
            }
            btCThreadstop();
        } catch (Exception e) {
            e.printStackTrace();
            // A broken link that fails the drain is still closed.
            btCThreadstop();
        }
    }

    /**
     * Resets the parser before closing, unlike stopBTbyBlock, which only closes the socket.
     */
    private void btCThreadstop() {
        ecgParser24.stopInit();
        closeSocket();
    }

    /**
     * Each close has its own try so a failure on one stream still lets the other and the socket be
     * closed; socket is nulled even when it was already null, and the streams only when a socket
     * existed.
     */
    private void closeSocket(){
        if (socket != null) {
            try {
                mmInStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            try {
                mmOutStream.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mmInStream = null;
            mmOutStream = null;
        }
        socket = null;

    }

    /**
     * Not read or changed in the code here; the retry limits use local counters.
     */
    private int socketConnectCount = 0;

    @Override
    public void run() {
        super.run();
        // size and receCount are shared by both receive phases, so the second phase starts with
        // the count the first one stopped at until data arrives.
        int size = 0, errorCount = 0;

        createSocket();
        boolean connectOK = false;
        // Up to 20 tries; on the 20th failure connectOK is forced true to leave the loop, and the
        // check below tells that case apart by the count.
        while (!connectOK) {
            connectOK = createSocketConnect();
            if (!connectOK) {
                errorCount++;
            }
            if (errorCount == 20) {
                connectOK = true;
            }
        }
         if (errorCount==20) {
            Message msg = handler.obtainMessage(BT_CONNECT_FAILED);
            msg.obj = "设备蓝牙没有连接成功，请重启设备后测量";
            handler.sendMessage(msg);
            return;
        }

        // getIOStream sets isReceiveBTData only when the device check passes; otherwise it stays
        // as it was and the loop below may not run at all.
        getIOStream();
        byte[] buftemp = new byte[BUFSIZ];
        int receCount =0;
        while (isReceiveBTData) {
            // stopBlueTooth, run from another thread, may close and clear the socket and stream at
            // any time: each poll works on its own copies, and a cleared one ends the loop.
            BluetoothSocket btSocket = socket;
            InputStream in = mmInStream;
            if (btSocket == null || in == null) {
                break;
            }
            // A socket that reports not connected ends the session with a failure message and no
            // second connection, as isFirstReceData is not changed here.
            if(btSocket.isConnected()){
                try {
                    if (in.available() > 0) {
                        receCount = 0;
                        size = in.read(buftemp);
                        ecgParser24.EcgParserPacket(buftemp, size);
                        // A single read of more than 600 bytes marks the stream as really flowing;
                        // a read of 512 bytes would not, so short replies to commands do not
                        // count.
                        if(size>600&&(!isFirstReceData)){
                            isFirstReceData =true;
                        }
                    } else {
                        receCount++;
                    }

                    try {
                        Thread.sleep(16L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 121 empty polls in a row, about 121 × 16 ms ≈ 1.9 s plus read time, after
                    // data has flowed count as a stalled link; before first data the loop waits
                    // with no limit.
                    if(receCount>120&&isFirstReceData){
                        // stopBTbyBlock closes the link but leaves isTestEcgStop false, which is
                        // what lets the reconnect below go ahead.
                        stopBTbyBlock();
                        isReceiveBTData =false;
                        StringUtil.writException2File("/sdcard/ECGDATA/bterror_"+ DateUtils.sdf_yyyy_MM_dd.format(new Date())+".txt","\nBlueTooth InputStream first connected is block "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date())+"\n");
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    stopBlueTooth();
                    Message msg = handler.obtainMessage(BT_CONNECT_FAILED);
                    msg.obj = "数据传输出现异常，请重新打开设备再次测量！";
                    handler.sendMessage(msg);
                    return;
                }
            }else {
                Message msg = handler.obtainMessage(BT_CONNECT_FAILED);
                msg.obj = "设备蓝牙没有连接成功，请重启设备后测量";
                handler.sendMessage(msg);
                break;
            }
        }
        // A stop from stopBlueTooth ends the thread here without reconnecting.
        if(isTestEcgStop){
            return;
        }
        Log.e("TAG","开始第二次连接  isFirstReceData = "+isFirstReceData+"   !isTestEcgStop="+(!isTestEcgStop));
        try {
            Thread.sleep(400);
        } catch (Exception e4) {
            e4.printStackTrace();
        }
        // Reconnects only if the first phase had real data and no stop was requested; an early
        // failure or an ended session falls through and the thread finishes.
        if (isFirstReceData &&(!isTestEcgStop)) {
            Log.e("TAG","条件符合，开始第二次连接");
            Message msg = handler.obtainMessage(SHOW_PROGRESS_DIALOG);
            msg.obj = "测量时手机蓝牙出现故障，正在重新连接...";
            handler.sendMessage(msg);
            StringUtil.writException2File("/sdcard/ECGDATA/bterror_"+ DateUtils.sdf_yyyy_MM_dd.format(new Date())+".txt","\nBlueTooth InputStream is block, starting second connect  "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date())+"\n");
            // 第二次重试连接
            int secondErrorCount = 0;
            try {
                // A fresh socket object is needed because the earlier one was closed and cleared
                // by closeSocket.
                createSocket();
                boolean secondConnectOK = false;
                while (!secondConnectOK) {
                    secondConnectOK = createSocketConnect();
                    if (!secondConnectOK) {
                        secondErrorCount++;
                    }
                    if (secondErrorCount == 20) {
                        secondConnectOK = true;
                    }
                }
            } catch (Exception e4) {

                e4.printStackTrace();
                StringUtil.writException2File("/sdcard/ECGDATA/bterror_"+ DateUtils.sdf_yyyy_MM_dd.format(new Date())+".txt","\nBlueTooth start second connect,  create socket is exception "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date())+"\n");
            }
             // If the retry block ended by an exception, the count is below 20 and the stream
             // lookup below reports the failure, since socket may be null then.
             if (secondErrorCount==20) {
                Message msg2 = handler.obtainMessage(BT_CONNECT_FAILED);
                msg2.obj = "重新连接设备后，没有连接成功，请重新打开设备开始测量";
                handler.sendMessage(msg2);
                return;
            }
            // Streams are opened directly instead of through getIOStream, so the device info query
            // and check are not repeated on reconnect.
            try {
                mmInStream = socket.getInputStream();
                mmOutStream = socket.getOutputStream();
            } catch (Exception e1) {
                e1.printStackTrace();
                StringUtil.writException2File("/sdcard/ECGDATA/bterror_"+ DateUtils.sdf_yyyy_MM_dd.format(new Date())+".txt","\nBlueTooth start second connect,  create socket IOStream is exception "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date())+"\n");
                Message msg3 = handler.obtainMessage(BT_CONNECT_FAILED);
                msg3.obj = "重新连接设备后，没有连接成功，请重新打开设备开始测量";
                handler.sendMessage(msg3);
                return;
            }
           StringUtil.writException2File("/sdcard/ECGDATA/bterror_"+ DateUtils.sdf_yyyy_MM_dd.format(new Date())+".txt","\nBlueTooth second connected,  create IOStream is ok "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date())+"\n");
            // The handler hears of the reconnect before the start packet goes out; a failed write
            // is only reported as BT_SENDMSG_FAILED and polling starts anyway.
            handler.sendEmptyMessage(DEVICE_RECONNECTED);
            btCThreadwrite(EcgDataParser24.PackEcgDeivceStart());
            isReceiveBTData =true;
            isSecondReceData =false;
            StringUtil.writException2File("/sdcard/ECGDATA/bterror_"+ DateUtils.sdf_yyyy_MM_dd.format(new Date())+".txt","\nBlueTooth second connected,  send start order "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date())+"\n");
            // Unlike the first loop, this one reads mmInStream directly and has no per-poll copy
            // of the socket or the stream.
            while (isReceiveBTData) {
                try {
                    if (mmInStream.available() > 0) {
                        receCount = 0;
                        size = mmInStream.read(buftemp);
                        ecgParser24.EcgParserPacket(buftemp, size);
                        // The second phase uses a lower mark, 400 bytes, and records the first
                        // such read in the error log.
                        if(size>400&&(!isSecondReceData)){
                            StringUtil.writException2File("/sdcard/ECGDATA/bterror_" + DateUtils.sdf_yyyy_MM_dd.format(new Date()) + ".txt", "\nBlueTooth second connected,  start received data " + DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date())+" length:"+size + "\n");
                            isSecondReceData =true;
                        }
                    } else {
                        receCount++;
                        // Logs every 30th empty poll, about every 480 ms, so a stall leaves a
                        // trail in the log file without writing on every poll.
                        if (receCount % 30 == 0) {
                            StringUtil.writException2File("/sdcard/ECGDATA/bterror_" + DateUtils.sdf_yyyy_MM_dd.format(new Date()) + ".txt", "\nBlueTooth second connected,  start received data is unavailable " + DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date())+" unavailableCount:"+receCount + "\n");
                        }
                    }

                    try {
                        Thread.sleep(16L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Same 121-poll limit as the first phase, but here the link is fully stopped
                    // and BT_CONNECT_DEVICE_ERROR is sent, with no further retry.
                    if(receCount>120&&isSecondReceData){
                        stopBlueTooth();
                        isReceiveBTData =false;
                        handler.sendEmptyMessage(BT_CONNECT_DEVICE_ERROR);
                        StringUtil.writException2File("/sdcard/ECGDATA/bterror_"+ DateUtils.sdf_yyyy_MM_dd.format(new Date())+".txt","\nBlueTooth second connected block "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(new Date())+"\n");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stopBlueTooth();
                    Message msg1 = handler.obtainMessage(BT_CONNECT_FAILED);
                    msg1.obj = "数据传输出现异常，请重新打开设备再次测量！";
                    handler.sendMessage(msg1);

                }
            }

        }
    }

    private void getOnceIOStream(){
        try {
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if this call itself connects; a null socket, or one that already reports
     * connected, counts as a failed try.
     */
    private boolean createSocketConnect(){
        boolean isOK =false;
        if (socket != null) {
            if (!socket.isConnected()) {
                try {
                    socket.connect();
                    // The short pause after connect gives the link time before streams are used;
                    // an interrupt here makes the try count as failed even though connect
                    // succeeded.
                    Thread.sleep(50);
                    isOK =true;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return isOK;
    }

    /**
     * Any error is reported as BT_CONNECT_FAILED and leaves isReceiveBTData unchanged.
     */
    private void getIOStream(){
        try {
            mmInStream = socket.getInputStream();
            mmOutStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            StringUtil.writeException(e, "socket-ios");
            Message msg1 = handler.obtainMessage(BT_CONNECT_FAILED);
            msg1.obj = "连接心电设备出现异常，请重新打开设备电源开始测量";
            handler.sendMessage(msg1);
            return;
        }

        try {
            if ((socket != null) && (mmInStream != null)) {
                handler.sendEmptyMessage(BT_CONNECTED);

                //绑定设备，检测蓝牙连接
                //判断本地是否有蓝牙地址，如果有不需要发送指令查询设备序列号了
                // 判断本地是否存在蓝牙地址
                if (TextUtils.isEmpty(PreferUtils.getIntance().getECGDeviceBTMAC(PreferUtils.getIntance().getIdCardNo()))) { // 本地不存在蓝牙地址信息
                    //发查询指令
                    PreferUtils.getIntance().setTempSerialNo("");

                    btCThreadwrite(EcgDataParser24
                            .PackEcgDeivceInfoCmd());
                    // Waits 260 ms and then reads only what has arrived by then; a slower reply
                    // gives the parser an incomplete or empty array and the connection is refused.
                    sleep(260);
                    byte[] buftemp0 = new byte[mmInStream.available()];
                    mmInStream.read(buftemp0);
                    if (!ecgParser24.EcgParserCMDInfo(buftemp0)) {//判断是否正常连接
                        Message msg1 = handler.obtainMessage(BT_CONNECT_FAILED);
                        msg1.obj = "没有获取到设备信息，无法测量，请重新开始";
                        handler.sendMessage(msg1);
                        isReceiveBTData =false;
                        return;
                    }else{//蓝牙连接正常
                        handler.sendEmptyMessage(DRAW_ECG_WAVE);
                    }


                    //判断设备序列号是否与本地绑定的序列号一致
                    if(!PreferUtils.getIntance().getSerialNo(PreferUtils.getIntance().getIdCardNo()).equalsIgnoreCase(PreferUtils.getIntance().getTempSerialNo())){
                        handler.sendEmptyMessage(DEVICE_ISNOT_YOUR);
                        return;
                    }//绑定本地蓝牙设备地址
                    // The address is saved only after the serial matches, so later connects take
                    // the shorter path below.
                    if(btDevice!=null) {
                        PreferUtils.getIntance().setECGDeviceBTMAC(PreferUtils.getIntance().getIdCardNo(),btDevice.getAddress());
                    }
                    btCThreadwrite(EcgDataParser24.PackEcgDeviceCheck());
                    sleep(100);
                    // Whatever the device sent in the 100 ms after the check packet is discarded,
                    // so the parser starts on a fresh stream.
                    try{
                        int ava = mmInStream.available();
                        Log.e("TAG","本地没有蓝牙地址时，蓝牙缓存的数据量 ava="+ava);
                        if(ava>0){//蓝牙中缓存体征数据，清掉
                            byte[] buftemp = new byte[ava];
                            mmInStream.read(buftemp);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("TAG","有地址 ，读蓝牙中缓存数据异常");
                    }

                    sleep(20L);
                    handler.sendEmptyMessage(BT_CONNECT_CHECK_OVER);
                    // The parser mode is set after the buffer is cleared and before receiving
                    // starts, in both branches.
                    ecgParser24.setModle();

                    // 开始接收蓝牙数据
                    if (!isReceiveBTData) {
                        isReceiveBTData =true;
                    }
                } else {//本地存了蓝牙地址信息

                    handler.sendEmptyMessage(DRAW_ECG_WAVE);// 开始画波

                    // 发送此指令
                    btCThreadwrite(EcgDataParser24.PackEcgDeviceCheck());
                    sleep(100);
                    try{
                        int ava = mmInStream.available();
                        Log.e("TAG","蓝牙缓存的数据量 ava="+ava);
                        if(ava>0){//蓝牙中缓存体征数据，清掉
                            byte[] buftemp = new byte[ava];
                            mmInStream.read(buftemp);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Log.e("TAG","有地址 ，读蓝牙中缓存数据异常");
                    }

                    sleep(20L);

                    handler.sendEmptyMessage(BT_CONNECT_CHECK_OVER);
                    ecgParser24.setModle();

                    // 开始接收蓝牙数据
                    if (!isReceiveBTData) {
                        isReceiveBTData =true;
                    }
                }
            }
        } catch (Exception ieo) {
            ieo.printStackTrace();
            StringUtil.writeException(ieo, "socket-ios");
            Message msg1 = handler.obtainMessage(BT_CONNECT_FAILED);
            msg1.obj = "连接心电设备出现异常，请重新打开设备电源开始测量";
            handler.sendMessage(msg1);
        }
    }

    /**
     * On failure socket keeps its old value, which after closeSocket is null, so every connect try
     * then fails and the retry loop ends after 20.
     */
    private void createSocket(){
        try {
            socket = btDevice.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by run() for a stalled stream: it closes the socket without resetting the parser or
     * setting isTestEcgStop, so run() can still attempt the second connection.
     */
    public void stopBTbyBlock() {
        try {
            btCThreadwrite(EcgDataParser24.PackEcgDeivceStop());
            Thread.sleep(4L);
           closeSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
