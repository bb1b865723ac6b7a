/*
 * Binds an ECG device over Bluetooth. onCreate turns Bluetooth on and registers a receiver, and
 * tapping the bind area starts discovery. The first device named "ALX SPP" or "WWKECG" stops the
 * search, unregisters the receiver and is handed to BTBindThread with this handler. Result codes
 * then come back through the handler: on success it stops Bluetooth and opens ECGReadyActivity or
 * ECGTestActivity, chosen by the user's stored play-video flag, then finishes. Other result codes
 * dismiss the loading dialog and show a message. The flag isUnRegisterBR records whether the
 * receiver is registered.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.ecgbtutil.BTBindThread;
import com.selbetor.roundoctor.ecgbtutil.EcgDataParser24;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

/**
 * 绑定设备
 * 
 */
public class ECGBindActivity extends BaseActivity implements View.OnClickListener{

	/** 绑定设备按钮 */
	private RelativeLayout binDeviceLyt;

	/** 手机蓝牙 */
	private BluetoothAdapter mBtAdapter;
	
	private final int DEVICE_GET_NULL = 994;
	private final int DEVICE_IS_BYOTHER_BINDED = 995;
	private final int DEVICE_BIND_FAILED = 998;
	private final int NETWORK_IS_TIMEOUT = 1004;
	private final int DEVICE_BIND_SUCCESS = 999;
	/**
	 * Code 991 only changes the loading text and leaves the dialog open, unlike every other code.
	 */
	private final int DEVICE_BIND_ING = 991;
	private final int BT_CONNECT_FAILED = 997;
	private final int BT_SENDMSG_FAILED = 993;
	
	
	private BTBindThread btBindThread;

	/**
	 * The lint warning is silenced for an anonymous Handler that holds a reference to the
	 * activity.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			/** 绑定中*/
			case DEVICE_BIND_ING:
				loaDialog.setLoadText("正在绑定，请稍候...");
				break;

			/** 绑定成功，进入监测界面 */
			case DEVICE_BIND_SUCCESS:
				if(isFinishing()) return;
				loaDialog.dismiss();
				if(btBindThread != null){
					// The bind connection is stopped before leaving the screen, so the next screen
					// does not inherit it.
					btBindThread.stopBlueTooth();
				}
				
				ToastUtil.showShort(ECGBindActivity.this, "绑定成功");
				// The flag is read per user through the ID card number, so each user chooses
				// independently between the two screens.
				if(PreferUtils.getIntance().isPlayVideo(PreferUtils.getIntance().getIdCardNo())){
					Intent intent = new Intent(ECGBindActivity.this,ECGReadyActivity.class);
					startActivity(intent);
				}else{
					Intent intent = new Intent(ECGBindActivity.this,ECGTestActivity.class);
					startActivity(intent);
				}
				
				finish();
				break;

			/** 绑定失败 */
			case DEVICE_BIND_FAILED:
				if(isFinishing()) return;
				loaDialog.dismiss();
				// The failure reason is expected as a String in msg.obj, and any other object type
				// would make this cast throw.
				String msgErr = (String) msg.obj;
				noticeDialog("绑定失败，原因："+msgErr);
				break;

			/** 网络连接超时、服务器错误*/
			case NETWORK_IS_TIMEOUT:
				if(isFinishing()) return;
				loaDialog.dismiss();
				noticeDialog("网络连接超时，请改善网络后重试");
				break;
				
			case BT_CONNECT_FAILED:
				if(isFinishing()) return;
				loaDialog.dismiss();
				noticeDialog("网络连接超时，请改善网络后重试");
				break;
				
			case BT_SENDMSG_FAILED:
				if(isFinishing()) return;
				loaDialog.dismiss();
				noticeDialog("网络连接超时，请改善网络后重试");
				break;
				
			/** 该设备没有在云端服务器注册 */
			case DEVICE_GET_NULL:
				if(isFinishing()) return;
				loaDialog.dismiss();
				finishDialog("您的设备还未录入云端中，暂无法使用，请联系客服：400-000-0000");
				break;
				
			/** 该设备已被别人绑定 */
			case DEVICE_IS_BYOTHER_BINDED:
				if(isFinishing()) return;
				loaDialog.dismiss();
				finishDialog("您的设备已被别人绑定，请联系客服：400-000-0000");
				break;
			}
		};
	};
	
	/** 广播 */
	private final BroadcastReceiver buleToothReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 获取周围蓝牙设备
				// Putting the literal first keeps a device with a null name from throwing.
				if ("ALX SPP".equals(device.getName())||"WWKECG".equals(device.getName())) { // 心电图仪的蓝牙名称
					// Discovery is cancelled before connecting, since an ongoing search slows
					// Bluetooth connections.
					mBtAdapter.cancelDiscovery();
					loaDialog.setLoadText("正在连接");
					btBindThread = new BTBindThread(device, handler,ecgDataGetListener);
					btBindThread.start();//开始连接蓝牙设备

					// Cancelling discovery broadcasts DISCOVERY_FINISHED. Unregistering first
					// keeps that broadcast, or a later found device, from showing the not-found
					// dialog or starting a second thread.
					unregisterReceiver(this);	// 注销该广播
					isUnRegisterBR = true;
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// This branch is reached only when discovery ends with no matching device, because
				// a match unregisters the receiver first.
				loaDialog.dismiss();
				mBtAdapter.cancelDiscovery();
				finishDialog("没有搜索到蓝牙设备，请确保蓝牙是否打开");
				PreferUtils.getIntance().setECGDeviceBTMAC(PreferUtils.getIntance().getIdCardNo(), "");
			}
		}
	};
	private boolean isUnRegisterBR = false;
	/**
	 * Samples that arrive during binding are discarded, since only the connection result matters
	 * here.
	 */
	private EcgDataParser24.EcgDataGetListener ecgDataGetListener = new EcgDataParser24.EcgDataGetListener() {
		
		@Override
		public void GetEcgData(int[] voltages, int samples, boolean[] isLeadOff,
				boolean isLeadOffFeat) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecgbind);
		binDeviceLyt = (RelativeLayout) findViewById(R.id.ecgbind_bindlyt);
		binDeviceLyt.setOnClickListener(this);
		
		loaDialog.setLoadText("正在搜索蓝牙设备");

		/** 获取本地蓝牙 **/
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Returning here leaves the receiver unregistered while isUnRegisterBR is still false, so
		// onDestroy's unregister throws, and its catch absorbs that.
		if (mBtAdapter == null) {
			ToastUtil.showShort(ECGBindActivity.this, "该设备不支持蓝牙");
			return;
		}
		
		if(!mBtAdapter.isEnabled()){
			// enable() returns before Bluetooth is on, so an early tap can reach startDiscovery
			// while the adapter is still off.
			mBtAdapter.enable();
		}
		
		registerReceiver();
	}
	
	/**
	 * 返回
	 * @param v
	 */
	public void onBack(View v){
		finish();
	}

	@Override
	public void onClick(View v) {
		if(v == binDeviceLyt){ // 点击了绑定蓝牙设备 
			if(mBtAdapter == null){
				finishDialog("您的手机不支持蓝牙");
				return;
			}
			connectBlueTooth();
		}
	}

	/**
	 * 搜索蓝牙设备
	 */
	private void connectBlueTooth() {
		// A device found before unregistered the receiver; a new search after a failed bind needs it again.
		if(isUnRegisterBR){
			registerReceiver();
			isUnRegisterBR = false;
		}
		loaDialog.show();
		// Bluetooth off or still turning on: no discovery starts and no broadcast will end the wait.
		if(!mBtAdapter.startDiscovery()){
			loaDialog.dismiss();
			noticeDialog("蓝牙没有打开，请打开蓝牙后重试");
		}
	}
	
	/**
	 * 注册蓝牙设备广播
	 */
	private void registerReceiver(){
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(buleToothReceiver, filter);
	}
	
	/**
	 * 销毁蓝牙设备广播
	 */
	private void unRegisterReceiver(){
		// The flag is true only after the found-device path has already unregistered the receiver,
		// which avoids unregistering it twice.
		if(!isUnRegisterBR){
			try {
				unregisterReceiver(buleToothReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering on destroy stops broadcasts from reaching a screen that is gone.
		unRegisterReceiver();
	}
	
}
