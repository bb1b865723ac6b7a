/*
 * Registers a new patient account: the screen collects phone, SMS code, name and ID card number,
 * asks for an SMS code on a background thread while a Timer drives a 60-second countdown on the
 * button, and on submit builds a RegisteredUser and runs a chain of server checks on another
 * thread. Worker threads and the timer do not touch views directly; they post integer codes to
 * handler, which runs on the main thread, dismisses the loading dialog and either shows a result
 * dialog or finishes with RESULT_OK. smsRPH links the two flows: the code request fills it, and
 * its value is sent back when the code is verified and when the token is fetched.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.AppType;
import com.selbetor.model.domain.enumutil.Gender;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_other.SelbeTorSms;
import com.selbetor.model.interfaces.inter_other.SelbeTorToken;
import com.selbetor.model.interfaces.inter_other.SelbetorTokenFree;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.IDCardValidator;
import com.selbetor.model.util.MD5Util;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.RegexUtil;
import com.selbetor.model.util.StringUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.text.ParseException;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity implements  View.OnClickListener{
	
	private EditText phoneNumET;
	private EditText veriCodET;
	private EditText namET;
	private EditText idCardNoET;
	/**获取验证码**/
	private Button veriBtn;
	/**注册**/
	private Button registerBtn;
	private CheckBox regisAgreeCB;
	private RegisteredUser regUser;
	
	private String phone;
	private String veriCode;
	/**
	 * Reply to the last SMS code request, or null if none arrived; registration will not start
	 * while it is null, and its value identifies the request in signUp.
	 */
	private ResultPassHelper  smsRPH;
	private String name;
	private String idCaNo;
	
	/***注册成功***/
	private final int SIGN_UP_SUCCESS = 200;
	/***注册失败***/
	private final int SIGN_UP_FAILED  = 400;
	/**注册超时**/
	private final int SIGN_UP_TIMEOUT = 300;
	
	/***获取验证码失败***/
	private final int PHONE_VERIFY_FAILED = 120;
	/**获取验证码成功**/
	private final int PHONE_VERIFY_SUCCESS = 100;
	/**
	 * Posted when the code check reply is not a verify_passed value.
	 */
	private final int VERIFY_CODE_FAILED = 130;

	/***身份证号已存在****/
	private final int SIGN_UP_FAILED_IDCARD_EXISTS = 701;
	/***身份证号码不符合要求***/
	private final int SIGN_UP_FAILED_IDCARD_ERROR = 702;
	
	/***手机号已被使用***/
	private final int SIGN_UP_FAILED_PHONE_EXISTS = 703;
	/**获取手机验证码   倒计时的子线程返回的判定条件*/
	private final int  PHONE_VERIFY_CODE_COUNT = 12;//60秒
	private final int  PHONE_VERIFY_CODE_OVER = 11;//发送验证码结束
	/**
	 * Seconds left on the resend countdown; each request sets it to 60 and each MyTimeTask tick
	 * decrements it.
	 */
	private int count = 0;
	
	private TextView agreemenTV;
	
	/**
	 * Base URL read from preferences in onCreate and passed to every API that NetWorkService
	 * creates here.
	 */
	private String serverUrl;
	
	private String reson;
	/**
	 * Maps each code posted by the worker threads or the timer to a UI change on the main thread;
	 * the result cases check isFinishing so no dialog is shown on an activity that is closing.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SIGN_UP_SUCCESS://注册成功
				if(!RegisterActivity.this.isFinishing()){
					loaDialog.dismiss();
					setResult(RESULT_OK);
					finish();
				}
				
				break;
			case SIGN_UP_FAILED://注册失败
				if(!RegisterActivity.this.isFinishing()){
				loaDialog.dismiss();
				noticeDialog("由于网络等原因，注册失败");
				}
				break;
			case SIGN_UP_TIMEOUT://注册超时
				if(!RegisterActivity.this.isFinishing()){
				loaDialog.dismiss();
				noticeDialog("由于网络等原因，注册失败");
				}
				break;
			case SIGN_UP_FAILED_IDCARD_EXISTS://注册失败 该身份证号码已存在
				if(!RegisterActivity.this.isFinishing()){
				loaDialog.dismiss();
				noticeDialog("您输入的身份证号码已存在，请换个身份证号");
				}
				break;
			case SIGN_UP_FAILED_IDCARD_ERROR://注册失败 身份证号码不符合规则
				if(!RegisterActivity.this.isFinishing()){
				loaDialog.dismiss();
				noticeDialog("您输入的身份证号码有误，请仔细确认");
				}
				
				break;
			case SIGN_UP_FAILED_PHONE_EXISTS://注册失败 该手机号已被使用
				if(!RegisterActivity.this.isFinishing()){
				loaDialog.dismiss();
				noticeDialog("您输入的手机号已存在，请换个手机号码");
				}
				
				break;
			case PHONE_VERIFY_SUCCESS://获取验证码成功
				// A reply arrived, but the server signals failure with the name error and puts the
				// reason in value; the countdown is stopped and the button restored so the user
				// can retry at once.
				if(smsRPH.getName().equalsIgnoreCase("error")){
					if (task != null) {
						task.cancel();
					}				
					veriBtn.setEnabled(true);
					veriBtn.setText("获取验证码");
					noticeDialog("获取验证码失败，原因：" + smsRPH.getValue());
				}else {
					ToastUtil.showShort(RegisterActivity.this, "验证码已发送");
				}
				
				break;
			// No reply came back, either from an exception or a null result; the button is enabled
			// again so the user can ask again.
			case PHONE_VERIFY_FAILED://获取验证码失败
				veriBtn.setEnabled(true);
				noticeDialog("由于网络等原因，获取验证码失败");
				break;
			case VERIFY_CODE_FAILED://验证码错误
				if(!RegisterActivity.this.isFinishing()){
				loaDialog.dismiss();
				noticeDialog("您输入的验证码有误");
				}
				break;
			case PHONE_VERIFY_CODE_COUNT:
				// The message carries no value, so the label shows count as it is when the message
				// is handled.
				veriBtn.setText(count+"s后获取");
				break;
			case PHONE_VERIFY_CODE_OVER:
				// Posted once a tick sees count at 0; cancelling the task stops further ticks from
				// this timer.
				if (task != null) {
					task.cancel();
				}				
				veriBtn.setEnabled(true);
				veriBtn.setText("重新获取");
				
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_register);
		
		serverUrl = PreferUtils.getIntance().getServerUrl();
		initView();
		initData();
		hideKeyboard();
	}
	private void initView(){
		phoneNumET = (EditText) findViewById(R.id.register_phonenum);
		veriCodET = (EditText) findViewById(R.id.register_vericode);
		namET = (EditText) findViewById(R.id.register_name);
		idCardNoET = (EditText) findViewById(R.id.register_idcardno);
		
		veriBtn = (Button) findViewById(R.id.register_veribtn);
		registerBtn = (Button) findViewById(R.id.register_savebtn);
		regisAgreeCB = (CheckBox)findViewById(R.id.register_agree_cb);
		agreemenTV =(TextView)findViewById(R.id.register_agreement);
		
		veriBtn.setOnClickListener(this);
		registerBtn.setOnClickListener(this);
		agreemenTV.setOnClickListener(this);
	}
	
	/**
	 * Prefills the phone field from the optional Phone extra; a missing or empty extra leaves the
	 * field blank.
	 */
	private void initData(){
		Intent intent = getIntent();
		if (intent !=null) {
			String phone = intent.getStringExtra("Phone");
			if (!TextUtils.isEmpty(phone)) {
				phoneNumET.setText(phone);
			}
		}
	}
	/**
	 * Timer tick that posts one message per run to handler. With count set to 60 and a one-second
	 * period, the ticks at 0 s through 59 s see counts 60 down to 1 and post
	 * PHONE_VERIFY_CODE_COUNT, and the tick at 60 s sees 0 and posts PHONE_VERIFY_CODE_OVER, which
	 * cancels the task.
	 */
	class MyTimeTask extends TimerTask{

		@Override
		public void run() {
			Message msg = new Message();
			if (count==0) 
				msg.what = PHONE_VERIFY_CODE_OVER;
			else 
		    	msg.what = PHONE_VERIFY_CODE_COUNT;
			 
			count--;
			handler.sendMessage(msg);	

			
		}
		
	}
	private MyTimeTask task;//发送验证码  Timer类
	private Timer timer;
	
	/**
	 * Picks the branch by comparing the clicked view with the stored references; at most one
	 * branch matches a given view.
	 */
	public void onClick(View v) {
		if (v==veriBtn) {
			phone = phoneNumET.getText().toString().trim();
			if(!CommUtils.isNetWorkConnected(this)){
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
			// Stays disabled until the countdown ends or the request reports failure, so the
			// button cannot start another request in the meantime.
			veriBtn.setEnabled(false);
			//设置 60秒倒计时
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			count = 60;
			task = new MyTimeTask();
			timer.schedule(task, 0, 1000);
			hideKeyboard();
			// The network call blocks, so it runs off the main thread and reports back only
			// through handler messages; any exception is turned into a null reply.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {					
						smsRPH = NetWorkService.createApi(SelbeTorSms.class,serverUrl).patientAppRegisterInConsumerVerify( phone,AppType.patientApp.getText());
					} catch (Exception e) {
						e.printStackTrace();
						smsRPH = null;
					}
					if (smsRPH == null) {
						handler.sendEmptyMessage(PHONE_VERIFY_FAILED);
					} else {
						handler.sendEmptyMessage(PHONE_VERIFY_SUCCESS);
					}
				}
			}).start();		
		}
		if (agreemenTV== v) {
			Intent  intent = new Intent(this,HTMLActivity.class);
			intent.putExtra("title", "agree");
			startActivity(intent);
		}
		if (v == registerBtn) {

			// The checks run in this order and stop at the first failure with a toast: network,
			// name, ID card, phone, code, agreement checkbox, and then whether a code was ever
			// requested.
			hideKeyboard();
			phone = phoneNumET.getText().toString().trim();
			veriCode = veriCodET.getText().toString().trim();
			idCaNo = idCardNoET.getText().toString().trim();
			name = namET.getText().toString().trim();	
			
			if(!CommUtils.isNetWorkConnected(this)){
				ToastUtil.showShort(this, "网络不可用");
				return;
			}
			if (TextUtils.isEmpty(name)) {
				ToastUtil.showShort(this, "请输入姓名");
				return;
			}						
			if (!StringUtil.verifyName(name)) {
				ToastUtil.showShort(this, "姓名应为英文或汉字");
				return;
			}
			if (TextUtils.isEmpty(idCaNo)) {
				ToastUtil.showShort(this, "请输入身份证号");
				return;
			}			
			if (!IDCardValidator.isValidateIDCard(idCaNo)) {
				ToastUtil.showShort(this, "身份证号不符合规则，请确认");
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
			if (TextUtils.isEmpty(veriCode)) {
				ToastUtil.showShort(this, "请输入验证码");
				return;
			}						
			if (!regisAgreeCB.isChecked()) {
				ToastUtil.showShort(this, "请您仔细阅读协议并同意");
				return;
			}
			// A code request must have produced a reply, because signUp sends smsRPH's value
			// together with the typed code.
			if (smsRPH == null) {
				ToastUtil.showShort(this, "您还没有获取验证码");
				return;
			}
				
			regUser = new RegisteredUser();
			regUser.setCellPhone(phone);
			regUser.setIdCardNo(idCaNo);
			regUser.setName(name);
			
			// The initial password is derived from the phone number and stored as its MD5 hash;
			// the dialog below tells the user the password rule.
			String phonePsd = StringUtil.getPhonePsd(phone);
			regUser.setPassword(MD5Util.md5(phonePsd));
			try {
				// The birth date comes from the ID card number as a yyyy-MM-dd string; if parsing
				// fails the exception is only logged and the date stays unset.
				regUser.setDateOfBirth(DateUtils.sdf_yyyy_MM_dd.parse(StringUtil.getBirthDay(idCaNo)));//生日为 yyyy-MM-dd 格式字符串
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Gender also comes from the ID card, and any value other than the male marker becomes
			// female.
			if (StringUtil.getGender(idCaNo).equals("男")) {
				regUser.setGender(Gender.male);
			} else {
				regUser.setGender(Gender.female);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("友情提示");
			builder.setMessage("密码为手机号码后四位，可登录后再次修改密码");
			builder.setPositiveButton("注册", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					signUp();
				}
			});
			// The dialog cannot be cancelled and has a single button, so it closes only when the
			// user confirms, which starts signUp.
			builder.setCancelable(false);
			builder.show();

		}
	}
	
	public void onBack(View  v){
		this.hideKeyboard();
		this.finish();
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so that no more ticks post to handler after the activity is
		// destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}
	/**
	 * Runs the server steps strictly in order on a worker thread, each step gating the next: check
	 * the SMS code, check the ID card, fetch a client-credentials token, check the phone with that
	 * token, then register. Any null reply and any exception are reported as SIGN_UP_TIMEOUT, and
	 * each specific rejection gets its own code.
	 */
	private void signUp(){
		loaDialog.show();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					//验证验证码
					ResultPassHelper rph= NetWorkService.createApi(SelbeTorSms.class,serverUrl).verifyCode(smsRPH.getValue() ,veriCode);
					if (rph==null||!rph.getValue().equals("verify_passed")) {
						handler.sendEmptyMessage(VERIFY_CODE_FAILED);
						return;
						//验证 身份证是否已存在
					}else {
						ResultPassHelper IdCardHelper = NetWorkService.createApi(SelbetorTokenFree.class,serverUrl).checkIDCardExists(idCaNo);
						if(IdCardHelper==null){
							handler.sendEmptyMessage(SIGN_UP_TIMEOUT);	
							return;
						}else {
							// The server reports an existing card through name and a bad format
							// through value; any other reply lets registration continue.
							if(IdCardHelper.getName().equals("exist")){
								//身份证号存在
								handler.sendEmptyMessage(SIGN_UP_FAILED_IDCARD_EXISTS);
								return;
							}else if(IdCardHelper.getValue()!=null&&IdCardHelper.getValue().equals("format_error")){
								//身份证号不符合规则
								handler.sendEmptyMessage(SIGN_UP_FAILED_IDCARD_ERROR);
								return;
							}
						}
					}
					
					//验证 手机号是否已经存在
					AuthToken authToken =  NetWorkService.createApi(SelbeTorToken.class,serverUrl).authorize("client_credentials",
							"AppUserRegister", phone,smsRPH.getValue());
					// The token request uses the phone and the SMS request value; the phone check
					// and registration below both authenticate with it, so a missing token ends
					// the flow.
					if (authToken ==null) {
						handler.sendEmptyMessage(SIGN_UP_TIMEOUT);
						return;						
					}						
					// The access token is sent with the NetWorkService.bear prefix added in front
					// of it.
					ResultPassHelper phoneHelper = NetWorkService.createApi(SelbeTorRegisteredUser.class, serverUrl).checkIfPhoneExists(NetWorkService.bear+authToken.getAccess_token(),phone);
					if (phoneHelper == null) {
						handler.sendEmptyMessage(SIGN_UP_TIMEOUT);
						return;	
					} else {
						if ("exist".equals(phoneHelper.getName())) {
							//手机号存在
							handler.sendEmptyMessage(SIGN_UP_FAILED_PHONE_EXISTS);
							return;							
						}
					}
					
					// Submits the regUser built in onClick, with the same bearer token.
					RegisteredUser resultRU = NetWorkService.createApi(SelbeTorRegisteredUser.class, serverUrl).registerRegisteredUser(NetWorkService.bear+authToken.getAccess_token(), regUser, 
																							true, false);					
					if (resultRU !=null) {
						// On success the returned phone and ID card number are saved, the login
						// type is set to false, and the account is flagged as a first login, keyed
						// by ID card number.
						PreferUtils.getIntance().setUserPhone(resultRU.getCellPhone());
						PreferUtils.getIntance().setLoginType(false);
						PreferUtils.getIntance().setIdCardNo(resultRU.getIdCardNo());
						PreferUtils.getIntance().setFirstRegister(resultRU.getIdCardNo(), true);//设置为首次登录	
						handler.sendEmptyMessage(SIGN_UP_SUCCESS);
					} else {
						handler.sendEmptyMessage(SIGN_UP_TIMEOUT);
					}								
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(SIGN_UP_TIMEOUT);
				}
			}
		}).start();
	}
	
}
