/*
 * Shows a fixed device description and the serial number saved for the current user, and lets that
 * user unbind the device. With no saved serial, the unbind button is hidden and a dialog is shown
 * instead. Otherwise, a tap checks the network, asks for confirmation, shows the loading dialog
 * and calls ExecutorThreadUtils, which was built with this screen's handler. The handler then
 * reacts to result codes 200 and 400 by clearing stored bindings or reporting the failure.
 */
package com.selbetor.roundoctor.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.ecgbtutil.ExecutorThreadUtils;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

/**
 * 设备信息界面
 *
 */
public class DeviceActivity extends BaseActivity implements View.OnClickListener{

	private TextView detailTV;
	private TextView serialTV;
	
	private Button unBindBtn;
	
	/**
	 * The handler acts only on these two what codes and ignores any other message.
	 */
	private final int UNBIND_DEVICE_FAILED = 400;
	private final int UNBIND_DEVICE_SUCCESS = 200;
	
	private ExecutorThreadUtils threadUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_device);
		detailTV = (TextView) findViewById(R.id.device_detail);
		serialTV = (TextView) findViewById(R.id.device_serialno);
		unBindBtn = (Button) findViewById(R.id.device_unbind);
		
		detailTV.setText("示例医疗便携式智能十二导联心电图仪，国家二类药械，医用级标准。\n"
				+ "适用于各种心脏病（冠心病、心梗历史、心律失常、肺心病、风湿性心脏病、心瓣膜病、心力衰竭）高血压、糖尿病等。\n"
				+ "广泛应用于门诊心电图检查、急救车/院前急救、居民心血管病筛查、社区义诊活动、家庭医生上门服务、慢病管理、家庭检测等。");
		// The serial is keyed by the current user's ID card number, so each user on the phone
		// keeps a separate binding.
		String serialNo = PreferUtils.getIntance().getSerialNo(PreferUtils.getIntance().getIdCardNo());
		serialTV.setText("设备序列号："+serialNo);
		
		if(TextUtils.isEmpty(serialNo)){
			unBindBtn.setVisibility(View.GONE);
			finishDialog("您还未绑定设备");
			// Returning here leaves threadUtils null and the button without a listener, so no
			// unbind request can start without a serial.
			return;
		}

		threadUtils = new ExecutorThreadUtils(handler);
		unBindBtn.setVisibility(View.VISIBLE);
		unBindBtn.setOnClickListener(this);
		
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
		if(v == unBindBtn){ // 解绑设备
			// Network is checked before the confirmation dialog, so the user is not asked to
			// confirm a request that cannot be sent.
			if(!CommUtils.isNetWorkConnected(this)){
				ToastUtil.showShort(this, "网络不可用");
				return;
			}
			unBinDeviceNotice("您确定解绑该设备？");
		}
	}
	
	protected void unBinDeviceNotice(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("友情提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", (dialog , which) -> {
			// Each result branch in the handler dismisses this loading dialog.
			loaDialog.show();
			threadUtils.unBinDevice();
		});
		builder.setNegativeButton("取消", (dialog , which) ->{
				dialog.dismiss();
		});
		// Not cancelable, so only the two buttons can close the dialog.
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * A Handler built without a Looper binds to the creating thread's looper, which is the UI
	 * thread here, so handleMessage may update views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			/** 解绑成功*/
			case UNBIND_DEVICE_SUCCESS:
				// Clear both the serial and the Bluetooth MAC for this user, so later screens see
				// no bound device, even when the screen closed while the request was running.
				PreferUtils.getIntance().setSerialNo(PreferUtils.getIntance().getIdCardNo(), "");// 解绑设备，将sp存储的蓝牙地址、设备序列号清空
				PreferUtils.getIntance().setECGDeviceBTMAC(PreferUtils.getIntance().getIdCardNo(), "");
				// The cached user drops the device too, or its next full update would bind it again.
				if(RounDoctorApplication.getInstance().getRegisterUser() != null){
					RounDoctorApplication.getInstance().getRegisterUser().setDevice(null);
				}
				// Everything stored is cleared above this check, and only UI work follows, so a
				// closing screen loses nothing by returning early.
				if(isFinishing()) return;
				loaDialog.dismiss();
				serialTV.setText("");
				finishDialog("您已成功解绑该设备");
				break;

			/** 解绑失败*/
			case UNBIND_DEVICE_FAILED:
				// On failure the stored serial and MAC are kept, so the device remains bound and
				// the user can try again.
				if(isFinishing()) return;
				loaDialog.dismiss();
				noticeDialog("解绑失败");
				break;
				
			}
		};
	};
}
