/*
 * Lets the user change their password. onClick checks the three input fields on the UI thread. A
 * worker thread then refreshes the auth token and sends the stored ID card number with MD5 hashes
 * of the old and new passwords. It reports the outcome to handler as one of three message codes.
 * oldpsd, newpsd and reson are written before or on that thread and read later, so they carry
 * state between threads.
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

import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.util.MD5Util;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

/**
 * 修改密码
 * */
public class ModifyPsdActivity extends BaseActivity implements OnClickListener {
	private EditText oldPsdET, newPsdET, okPsdET;			//原密码、新密码、确认密码
	private Button saveBtn;									//保存
	
	/**
	 * Trimmed copies of the field text taken on each save tap; the worker thread reads oldpsd and
	 * newpsd after onClick returns.
	 */
	private String oldpsd, newpsd, okpsd;					//原密码、新密码、确认密码
	
	private String idCardNo;								//身份证号
	
	/**
	 * Set by the worker from the server's reply value just before MODIFY_PSD_FAILED is posted, and
	 * shown by handler in the failure dialog.
	 */
	private String reson;									//失败信息原因
	
	/**
	 * Message codes the worker posts to handler; the timeout code also covers a null reply and any
	 * exception.
	 */
	private final int MODIFY_PSD_SUCCESS = 200;				//修改密码成功
	private final int MODIFY_PSD_FAILED = 201;				//修改密码失败
	private final int MODIFY_PSD_TIMEOUT = 202;				//超时
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	     supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
	     setContentView(R.layout.activity_modify_psd);
	     
	     oldPsdET = (EditText) findViewById(R.id.modifypsd_oldpsd);
	     newPsdET = (EditText) findViewById(R.id.modifypsd_newpsd);
	     okPsdET = (EditText) findViewById(R.id.modifypsd_okpsd);
	     saveBtn = (Button) findViewById(R.id.modifypsd_save);
	     
	     // Read once when the screen is created and sent with every change request.
	     idCardNo = PreferUtils.getIntance().getIdCardNo();
	     saveBtn.setOnClickListener(this);
	     hideKeyboard();
	}
	
	@Override
	public void onClick(View v) {
		if(v == saveBtn) {										//保存
			// The network check comes first, so when offline none of the fields is read or
			// validated.
			if(!CommUtils.isNetWorkConnected(this)) {		//网络不可用
				ToastUtil.showShort(this, "网络不可用");
				return;
			}
			// Trimming drops surrounding spaces, so "  ab1 " is treated as "ab1".
			oldpsd = oldPsdET.getText().toString().trim();
			newpsd = newPsdET.getText().toString().trim();
			okpsd = okPsdET.getText().toString().trim();
			if(TextUtils.isEmpty(oldpsd)) {					//原密码为空
				ToastUtil.showShort(this, "请输入原密码");
				oldPsdET.requestFocus();
				return;
			}
			if(TextUtils.isEmpty(newpsd)) {					//新密码为空
				ToastUtil.showShort(this, "请输入新密码");
				newPsdET.requestFocus();
				return;
			}
			// Only the new password has a format rule: "ab1" passes, "ab" is too short and "ab_1"
			// has a disallowed character. The old password only has to be non-empty.
			if(!newpsd.matches("^[a-zA-Z0-9]{3,}$")) {		//新密码3位及以上字母或数字
				noticeDialog("密码应为：由数字或字母组成的3位或3位以上的字符");
				newPsdET.requestFocus();
				return;
			}
			if(TextUtils.isEmpty(okpsd)) {					//再次新密码为空
				ToastUtil.showShort(this, "请再次输入新密码");
				okPsdET.requestFocus();
				return;
			} 
			if(!newpsd.equals(okpsd)) {						//两次密码不一致
				ToastUtil.showShort(this, "两次输入的密码不一致");
				okPsdET.requestFocus();
				return;
			}
			// The loading dialog stays up until handler dismisses it for one of the three codes.
			loaDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
			 		try {
			    		AuthToken authToken = CommUtils.refreshToken();
			    		SelbeTorRegisteredUser modifyPsd = NetWorkService.createApi(SelbeTorRegisteredUser.class, PreferUtils.getIntance().getServerUrl());
			    		ResultPassHelper resultPassHelper = modifyPsd.changeOldPassword(NetWorkService.bear + authToken.getAccess_token(), idCardNo, MD5Util.md5(oldpsd), MD5Util.md5(newpsd));
						// A null reply is reported as a timeout, not as a server error.
						if(resultPassHelper == null) {
							handler.sendEmptyMessage(MODIFY_PSD_TIMEOUT);
							return;
						} if(resultPassHelper.getName().equalsIgnoreCase("error")) {
							reson = resultPassHelper.getValue();
							handler.sendEmptyMessage(MODIFY_PSD_FAILED);
						} if(resultPassHelper.getValue().equalsIgnoreCase("success")) {
							handler.sendEmptyMessage(MODIFY_PSD_SUCCESS);
							PreferUtils.getIntance().setPassword(newpsd);			//设置为当前新密码
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including one from refreshing the token, ends as the
						// network-failure dialog.
						handler.sendEmptyMessage(MODIFY_PSD_TIMEOUT);
					}
				}
			}).start();
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MODIFY_PSD_SUCCESS:										//修改密码成功
				// Each case skips dialog and toast work once the activity is already finishing.
				if(!isFinishing()) {
					loaDialog.dismiss();
					ToastUtil.showShort(ModifyPsdActivity.this, "密码修改成功！");
					finish();
				}
				break;
			case MODIFY_PSD_FAILED:											//修改密码失败
				if(!isFinishing()) {
					loaDialog.dismiss();
					noticeDialog("修改密码失败，原因：" + reson);
				}
				break;
			case MODIFY_PSD_TIMEOUT:										//超时
				if(!isFinishing()) {
					loaDialog.dismiss();
					noticeDialog("由于网络等原因，导致修改失败！");
				}
				break;
			}
		}
	};

	/**
	 * 返回
	 * */
	public void onBack(View v) {
		finish();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The keyboard is hidden again when the screen stops, as well as at creation.
		hideKeyboard();
	}
}
