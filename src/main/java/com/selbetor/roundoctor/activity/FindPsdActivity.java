/*
 * Drives a password reset by phone number: one button requests an SMS code and starts a 60-second
 * countdown, and the save button checks the form and resets the password. Network calls run on new
 * background threads, and the timer runs on its own thread. Results come back as message codes to
 * the handler, which makes all the UI changes. The save path needs the stored result of a
 * successful SMS request, so the code must be requested before saving.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.selbetor.model.domain.enumutil.AppType;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_other.SelbeTorSms;
import com.selbetor.model.interfaces.inter_other.SelbetorTokenFree;
import com.selbetor.model.util.IDCardValidator;
import com.selbetor.model.util.MD5Util;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.RegexUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

public class FindPsdActivity extends BaseActivity implements OnClickListener{

	private EditText phonET,verifyET,newPsdET,idCardET,surePsdET;
	private Button veriBtn,okBtn;
	/**
	 * Message codes sent by the worker threads and the timer task; each maps to one case in the
	 * handler.
	 */
	private final int PHONE_OBTAIN_VERIFY_FAILED = 120;
	private final int PHONE_OBTAIN_VERIFY_SUCCESS = 100;
	//获取倒计时
	private final int PHONE_OBTAIN_VERIFY_CODE_COUNT = 12;
	//获取结束
	private final int PHONE_OBTAIN_VERIFY_CODE_OVER = 11;
	private final int PHONE_VERIFY_FAILED = 121;
	private final int CHANGE_PASSWORD_RESULT = 201;
	private final int CHANGE_PASSWORD_SUCCESS = 200;
	private final int TIMEOUT = 400;
	/**
	 * The form values are copied on the UI thread and read later by a worker thread; reson is set
	 * by the worker just before it sends CHANGE_PASSWORD_RESULT.
	 */
	private String phone,verifyCode,psd,idCaNo,surePsd,reson;
	/**
	 * Seconds left on the resend countdown; set to 60 on each request and counted down by
	 * MyTimeTask.
	 */
	private int count = 0;
	private MyTimeTask task;
	private Timer timer;
	/**
	 * Result of the last SMS request; its value is passed to both the code check and the password
	 * change call.
	 */
	private ResultPassHelper smsRPH;
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PHONE_OBTAIN_VERIFY_SUCCESS:
				ToastUtil.showShort(FindPsdActivity.this, "验证码已发送");
				break;
			case PHONE_OBTAIN_VERIFY_FAILED:
				veriBtn.setEnabled(true);
				noticeDialog("由于网络等原因，获取验证码失败");
				break;
			case PHONE_OBTAIN_VERIFY_CODE_OVER:
				// Cancelling the task stops the countdown, but the Timer object stays alive until
				// the next request or onDestroy cancels it.
				if (task!=null) {
					task.cancel();
				}
				veriBtn.setEnabled(true);
				veriBtn.setText("重新获取");
				break;
			case PHONE_OBTAIN_VERIFY_CODE_COUNT:
				// count is read when the message is handled, after the task has already counted it
				// down, so the first tick shows 59s.
				veriBtn.setText((count+"s后获取"));
				break;
			case PHONE_VERIFY_FAILED:
				noticeDialog("您输入的验证码错误");
				break;
			case CHANGE_PASSWORD_RESULT:
				noticeDialog("修改密码失败，原因："+reson);
				break;
			case CHANGE_PASSWORD_SUCCESS:
				ToastUtil.showShort(FindPsdActivity.this, "修改密码成功");
				// RESULT_OK tells the calling activity that the password was changed.
				setResult(RESULT_OK);
				finish();
				break;
			case TIMEOUT:
				noticeDialog("您输入的验证码错误");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs once a second on the Timer thread. Starting from 60, runs 1 to 60 send COUNT messages.
	 * The 61st run sees 0 and sends OVER, which cancels the task.
	 */
	class MyTimeTask extends TimerTask{
		@Override
		public void run() {
			Message msg = new Message();
			if (count ==0) {
				msg.what = PHONE_OBTAIN_VERIFY_CODE_OVER;
			}else{
				msg.what = PHONE_OBTAIN_VERIFY_CODE_COUNT;
			}
			count--;
			handler.sendMessage(msg);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView for the no-title window feature to apply.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_find_psd);
		initView();
		hideKeyboard();
	}

	private void initView(){
		veriBtn = (Button)findViewById(R.id.findpsd_veribtn);
		okBtn = (Button)findViewById(R.id.findpsd_savebtn);
		phonET = (EditText) findViewById(R.id.findpsd_phonenum);
		verifyET = (EditText)findViewById(R.id.findpsd_vericode);
		newPsdET = (EditText)findViewById(R.id.findpsd_psd);
		idCardET = (EditText)findViewById(R.id.findpsd_idcardno);
		surePsdET = (EditText)findViewById(R.id.findpsd_okpsd);
		okBtn.setOnClickListener(this);
		veriBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both branches are plain ifs, not else-if; only one can match the clicked view.
		if (v==okBtn) {//保存修改的密码
			if (!CommUtils.isNetWorkConnected(this)) {
				ToastUtil.showShort(this, "网络不可用，请检查网络");
				return;
			}
			phone = phonET.getText().toString().trim();
			verifyCode = verifyET.getText().toString().trim();
			idCaNo =  idCardET.getText().toString().trim();
			psd = newPsdET.getText().toString().trim();
			surePsd = surePsdET.getText().toString().trim();
			if (TextUtils.isEmpty(phone)) {
				ToastUtil.showShort(this, "手机号码为空，请输入手机号码");
				phonET.requestFocus();
				return;
			}
			if (!RegexUtil.phone(phone)) {
				ToastUtil.showShort(this, "手机号码有误");
				phonET.requestFocus();
				return;
			}
			// A failed SMS request leaves smsRPH null, so saving is blocked until a request has
			// succeeded.
			if (smsRPH == null||smsRPH.getValue()==null) {
				ToastUtil.showShort(this, "您还没有获取验证码");
				return;
			}
			if (TextUtils.isEmpty(verifyCode)) {
				ToastUtil.showShort(this, "请输入短信验证码");
				verifyET.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(idCaNo)) {
				ToastUtil.showShort(this, "请输入您的身份证号");
				idCardET.requestFocus();
				return;
			}
			if (!IDCardValidator.isValidateIDCard(idCaNo)) {
				ToastUtil.showShort(this, "您输入的身份证号有误");
				idCardET.requestFocus();
				return;
			}
			if (TextUtils.isEmpty(psd)) {
				ToastUtil.showShort(this, "请输入新密码");
				newPsdET.requestFocus();
				return;
			}
			// Letters and digits only, at least 3 of them: "ab1" passes, while "ab" and "a_b"
			// fail.
			if (!psd.matches("^[a-zA-Z0-9]{3,}$")) {
				noticeDialog("密码应为：由数字或字母组成的3位或3位以上的字符");
				newPsdET.requestFocus();
				return;
			}
			if (!psd.equals(surePsd)) {
				ToastUtil.showShort(this, "两次输入的密码不一致");
				surePsdET.requestFocus();
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					ResultPassHelper rph;
					try {
						SelbeTorSms selbeTorSms = NetWorkService.createApi(SelbeTorSms.class, PreferUtils.getIntance().getServerUrl());
						// The code is checked against the value returned by the SMS request before
						// the password call is made.
						rph = selbeTorSms.verifyCode(smsRPH.getValue(), verifyCode);
					} catch (Exception e) {
						handler.sendEmptyMessage(TIMEOUT);
						return;
					}
					// Any reply other than "verify_passed" stops the flow here, before the
					// password change call.
					if (!"verify_passed".equals(rph.getValue())) {
						handler.sendEmptyMessage(PHONE_VERIFY_FAILED);
						return;
					}

					try {
                        SelbetorTokenFree selbetorTokenFree = NetWorkService.createApi(SelbetorTokenFree.class, PreferUtils.getIntance().getServerUrl());
						// The new password is sent as its MD5 hash, not as plain text.
						rph = selbetorTokenFree.regUserChangePassword(phone, smsRPH.getValue(), MD5Util.md5(psd), idCaNo);
					} catch (Exception e) {
						// On an exception, an empty ResultPassHelper takes the reply's place, and
						// its value then goes through the empty check below.
						rph = new ResultPassHelper();
					}
					String result = rph.getValue();
					if(TextUtils.isEmpty(result)){
						reson = "由于网络等原因，修改密码失败";
						handler.sendEmptyMessage(CHANGE_PASSWORD_RESULT);
						return;
					}
					// Known server replies are turned into readable reasons; any other reply is
					// shown as it came back.
					if (!result.equalsIgnoreCase("success")) {
						if(result.equals("参数错误:1.")){
							reson = "手机号码不一致";
						}else if(result.equals("operator format error")){
							reson = "请确认自己的身份证号是否正确";
						}else if(result.contains("用户手机号不符")){
							reson = "不是您的手机号码";
						}else if(result.equals("验证码错误")){
							reson = "您输入的验证码错误";
						}else{
							reson = result;
						}
						handler.sendEmptyMessage(CHANGE_PASSWORD_RESULT);
						return;
					}
					// The ID number is stored in preferences only after a successful change.
					PreferUtils.getIntance().setIdCardNo(idCaNo);
					handler.sendEmptyMessage(CHANGE_PASSWORD_SUCCESS);
				}
			}).start();
		}
		if (v==veriBtn) {
			phone = phonET.getText().toString().trim();
			if (!CommUtils.isNetWorkConnected(this)) {
				ToastUtil.showShort(this, "网络不可用");
				return;
			}
			if (TextUtils.isEmpty(phone)) {
				ToastUtil.showShort(this, "请输入手机号码");
				return;
			}
			if (!RegexUtil.phone(phone)) {
				ToastUtil.showShort(this, "手机号码不符合规则，请确认");
				return;
			}
			// Disabled until the countdown ends or the request fails, to stop repeat requests.
			veriBtn.setEnabled(false);
			// Cancels any earlier countdown so that two timers never count down count at the same
			// time.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer(); 
			count = 60; 
			task = new MyTimeTask();
			// A delay of 0 makes the first tick run at once, then one tick each second.
			timer.schedule(task, 0, 1000);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						SelbeTorSms selbeTorSms = NetWorkService.createApi(SelbeTorSms.class, PreferUtils.getIntance().getServerUrl());
						// This is assigned on the worker thread. If the call throws, smsRPH is
						// cleared, and a null value is reported as a failure below.
						smsRPH = selbeTorSms.patientAppChangePasswordVerify(phone, "",AppType.patientApp.getText());
						
					} catch (Exception e) {
						e.printStackTrace();
						smsRPH = null;
					}
					if (smsRPH==null) {
						handler.sendEmptyMessage(PHONE_OBTAIN_VERIFY_FAILED);
						return;
					}
					// 验证码请求成功
					handler.sendEmptyMessage(PHONE_OBTAIN_VERIFY_SUCCESS);
				}
			}).start();
		}
	}

	public void onBack(View v){
		hideKeyboard();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer thread so it posts nothing after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}
}
