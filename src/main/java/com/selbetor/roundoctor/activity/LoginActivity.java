/*
 * Runs the login screen. It fills the fields from saved preferences and, once the runtime
 * permissions are granted, logs in automatically with the saved credentials; the login button
 * starts the same flow by hand. LoginServerTask reads the shared userId and psd fields in the
 * background, gets an OAuth token, fetches the user and saves the account details to preferences
 * and the application object. It then logs into the chat SDK, and emCallBack opens MainActivity.
 * Separately, checkVersion asks the server for a newer version on its own thread, and the handler
 * shows the update dialog on the main thread; after the download, UpdateInfoService calls
 * installApk.
 */
package com.selbetor.roundoctor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.selbetor.model.domain.enumutil.AppType;
import com.selbetor.model.domain.model.AppVersion;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.ECGDevice;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.domain.model.ThirdAgency;
import com.selbetor.model.interfaces.inter_other.SelbeTorToken;
import com.selbetor.model.interfaces.inter_other.SelbetorTokenFree;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.DataUtil;
import com.selbetor.model.util.IDCardValidator;
import com.selbetor.model.util.MD5Util;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.ParseRetrofitError;
import com.selbetor.model.util.RegexUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.interfa.AppInstallResult;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.ParseExcepiton;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;
import com.selbetor.roundoctor.utils.UpdateInfoService;

import java.io.File;
import java.util.Set;

public class LoginActivity extends BaseActivity implements View.OnClickListener,AppInstallResult {

	private EditText userNamET, psdET;
	/**
	 * LoginServerTask reads userId and psd in doInBackground, so both must be set before each
	 * execute call.
	 */
	private String userId,serverUrl;
	private TextView forgPsdTV;
	private Button loginBtn, regisBtn;
	
	private final int REQUEST_PERMISSION_RESULT = 100;
	private final int REQUEST_FORGETPSD_RESULT = 101;
	private final int REQUEST_REGISTER_RESULT = 102;
	private final int REQUEST_PERMISSION_APKINSTALL_RESULT = 103;
	/**
	 * What code sent by the version-check thread so that the handler shows the update dialog.
	 */
	private final int UPDATA_VERSION=110;
	/**
	 * True means the saved identifier is an ID card number and false means a phone number,
	 * matching what doInBackground stores.
	 */
	private boolean loginType;
	private String psd;
	private UpdateInfoService updateInfoService;
	/**
	 * Written by the checkVersion worker thread and read on the main thread by showUpdateDialog,
	 * which runs only after the handler message arrives.
	 */
	private AppVersion appVersion = null;
	private RegisteredUser registeredUser;
	
	private ProgressDialog progressDialog;
	/**
	 * Set by the installApk callback just before installApkMethed reads it.
	 */
	private String apkFilePath;
	/**
	 * Built during activity construction, so it handles messages on the main thread and can show
	 * dialogs that the worker thread in checkVersion cannot.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATA_VERSION:
				// A dialog cannot be shown once the activity is finishing, so the message is
				// dropped.
				if (LoginActivity.this.isFinishing()) {
					return;
				}
				showUpdateDialog();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// initView must run first because initData writes into the EditTexts it looks up.
		initView();
		initData();
		hideKeyboard();
	}

	private void initView() {

		userNamET = (EditText) findViewById(R.id.login_username);

		psdET = (EditText) findViewById(R.id.login_psd);

		loginBtn = (Button) findViewById(R.id.login_btn);

		forgPsdTV = (TextView) findViewById(R.id.login_forget_psd);

		regisBtn = (Button) findViewById(R.id.login_register_info);

		loginBtn.setOnClickListener(this);
		forgPsdTV.setOnClickListener(this);
		regisBtn.setOnClickListener(this);

	}

	private void initData() {
		
		updateInfoService=new UpdateInfoService(this,this);
		
		serverUrl = PreferUtils.getIntance().getServerUrl();
		
		userId = PreferUtils.getIntance().getIdCardNo();
		loginType = PreferUtils.getIntance().getLoginType();
		if (loginType) {
			userId = PreferUtils.getIntance().getIdCardNo();
			// The saved value is shown only if it is valid for its type; for example, an empty
			// saved ID leaves the field blank.
			if (IDCardValidator.isValidateIDCard(userId)) {
				userNamET.setText("" + userId);
			}
		} else {
			userId = PreferUtils.getIntance().getUserPhone();
			if (RegexUtil.phone(userId)) {
				userNamET.setText("" + userId);
			}
		}
		psd = PreferUtils.getIntance().getPassword();
		if (!TextUtils.isEmpty(psd)) {
			psdET.setText("" + psd);
		}
		
		// Added after the prefill above, so the saved password survives; from here on, any edit to
		// the username (including setText in onActivityResult) clears the password field.
		userNamET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				psdET.setText(null);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Auto-login waits until location, storage and phone-state permissions are all granted,
		// either here or later in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//6.0动态权限检测
			//判断是否拥有所需权限
			if ((ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
					&& (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
				nextStep();//如果已经拥有权限，则进入下一步操作
			} else {//如果没有权限，则申请权限
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE }, REQUEST_PERMISSION_RESULT);
			}
		} else {
			nextStep();
		}
		// The version check runs whatever the permission outcome is, since it needs only the
		// network.
		checkVersion();
	}

	/**
	 * Auto-login with saved credentials; it quietly does nothing if the identifier fails
	 * DataUtil.checkIdType or no password is saved.
	 */
	private void nextStep() {
		// The conflict flag is used up once: it is cleared and this launch skips auto-login, so
		// the next launch will try again.
		if(PreferUtils.getIntance().getConflict()){
			PreferUtils.getIntance().setConflict(false);
			return;
		}
		
		loginType = PreferUtils.getIntance().getLoginType();
		if (loginType) {
			userId = PreferUtils.getIntance().getIdCardNo();
		} else {
			userId = PreferUtils.getIntance().getUserPhone();
		}
		int type = DataUtil.checkIdType(userId);
		if (type == -1) {
			return;
		}
		
		psd = PreferUtils.getIntance().getPassword();
		if (TextUtils.isEmpty(psd)) {// 保存的密码为空
			return;
		}
		
		new LoginServerTask().execute();
	}

	@Override
	public void onClick(View v) {

		// Checks run in order (network, empty username, phone format, empty password), and the
		// first failure shows a toast and stops; only phone numbers pass here, although the task
		// can also look up other identifier types.
		if (v == loginBtn) {
			userId = userNamET.getText().toString().trim();
			psd = psdET.getText().toString().trim();
			if (!CommUtils.isNetWorkConnected(this)) {
				ToastUtil.showShort(this, "网络不可用");
				return;
			}

			if (TextUtils.isEmpty(userId)) {
				ToastUtil.showShort(this, "手机号码不能为空");
				return;
			}
			if (!RegexUtil.phone(userId)) {
				ToastUtil.showShort(this, "手机号码有误");
				return;
			}

			if (TextUtils.isEmpty(psd)) {
				ToastUtil.showShort(this, "密码不能为空");
				return;
			}
			
			new LoginServerTask().execute();
		}

		if (v == forgPsdTV) {
			Intent itn = new Intent(this, FindPsdActivity.class);
			startActivityForResult(itn, REQUEST_FORGETPSD_RESULT);

		}

		if (v == regisBtn) {
			Intent itn = new Intent(this, RegisterActivity.class);
			// The current username text is passed as the "Phone" extra so the register screen can
			// prefill it.
			itn.putExtra("Phone", userNamET.getText().toString().trim());
			startActivityForResult(itn, REQUEST_REGISTER_RESULT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is ignored; after the forgot-password or register screen returns, the
		// identifier is read again from preferences for the saved login type.
		if (requestCode == REQUEST_FORGETPSD_RESULT) {
			loginType = PreferUtils.getIntance().getLoginType();
			if (loginType) {
				userId = PreferUtils.getIntance().getIdCardNo();
			} else {
				userId = PreferUtils.getIntance().getUserPhone();
			}
			// An empty value is also written here, unlike the register branch, which keeps the
			// field when nothing was saved.
			userNamET.setText(userId);
		}
		if (requestCode == REQUEST_REGISTER_RESULT) {
			loginType = PreferUtils.getIntance().getLoginType();
			if (loginType) {
				userId = PreferUtils.getIntance().getIdCardNo();
			} else {
				userId = PreferUtils.getIntance().getUserPhone();
			}
			if (!TextUtils.isEmpty(userId)) {
				userNamET.setText(userId);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_PERMISSION_RESULT) {
			// Each index matches the order of the request array in initData: 0 location, 1
			// storage, 2 phone state; any denial shows a toast and closes the screen, and nextStep
			// runs only when all three are granted.
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {// 您拒绝了定位权限
				ToastUtil.showShort(this, "需要您的定位权限");
				finish();
				return;
			} else if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
				ToastUtil.showShort(this, "需要您授予写入存储权限");
				finish();
				return;
			} else if (grantResults[2] != PackageManager.PERMISSION_GRANTED) {
				ToastUtil.showShort(this, "需要您授予手机卡号状态权限");
				finish();
				return;
			}
			nextStep();
		}
	}

	@Override
	public void installApk(String apkFilePath) {
		// Called through AppInstallResult once the update file has been downloaded.
		this.apkFilePath=apkFilePath;
		installApkMethed();
	}

	/**
	 * Shown when the server reports invalid_client; its register button clears the password and
	 * opens RegisterActivity the same way regisBtn does.
	 */
	protected void signDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("友情提示");
		builder.setMessage(msg);
		builder.setPositiveButton("注册", (dialog, which) -> {
			psdET.setText("");
			Intent itn = new Intent(LoginActivity.this, RegisterActivity.class);
			itn.putExtra("Phone", userNamET.getText().toString().trim());
			startActivityForResult(itn, REQUEST_REGISTER_RESULT);
		});
		builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * app更新提示对话框
	 */
	private void showUpdateDialog() {
		if(appVersion == null){
			return;
		}

		AlertDialog.Builder builer = new AlertDialog.Builder(this);
		builer.setTitle("版本更新提示");

		builer.setMessage(appVersion.getNote());
		// The dialog cannot be cancelled and has only the update button, so the user cannot close
		// it without starting the download.
		builer.setCancelable(false);
		
		// 设置正面按钮
		builer.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//判断外部存储是否可用
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					downFile(appVersion);
				} else {
					ToastUtil.showShort(LoginActivity.this, "手机存储不能用，无法下载");
				}
			}
		});
		// 创建对话框
		AlertDialog alertDialog = builer.create();
		alertDialog.show();
	}
	
	/**
	 * Builds a horizontal, non-cancelable progress dialog starting at 0 and passes it with the
	 * version to UpdateInfoService, which does the download.
	 */
	private void downFile(AppVersion version) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		// 设置样式
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("正在下载最新的版本");
		progressDialog.setMessage("下载过程中，为了尽快下载完成，请不要操作");

		progressDialog.setProgress(0); // 设置进度条展示的位置
		progressDialog.show();
		updateInfoService.downLoadFile(version,progressDialog);
	}

	/**
	 * 判断版本
	 */
	private void checkVersion() {
		// Offline devices skip the check, and no dialog appears.
		if (!CommUtils.isNetWorkConnected(this)) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// 首先获取到本地版本号，和服务器版本号进行比较
				PackageManager packageManager = getPackageManager();
				// 获取包的信息
				PackageInfo packageInfo = null;
				try {
					// The installed versionCode is sent to the server for comparison; a lookup
					// failure, a network exception or a null reply ends the thread silently.
					packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				if (packageInfo == null) {
					return;
				}
				try {
					appVersion = NetWorkService.createApi(SelbetorTokenFree.class, serverUrl).getNewVersion(AppType.anYYVideoDoctor, packageInfo.versionCode);
				} catch (Exception e) {
					return;
				}

				if (appVersion == null) {
					return;
				}
				// Hands off to the main thread; the handler then calls showUpdateDialog.
				handler.sendEmptyMessage(UPDATA_VERSION);
			}
		}).start();
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void installApkMethed(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){//判读版本是否在7.0以上,所有大于7.0的版本安装都是这个方法
			//参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
			Uri apkUri = FileProvider.getUriForFile(LoginActivity.this,"com.selbetor.roundoctor.provider",new File(apkFilePath));
			//添加这一句表示对目标应用临时授权该Uri所代表的文件
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
			if (!getPackageManager().canRequestPackageInstalls()){
				ToastUtil.showShort(this,"没有安装权限，安装失败。");
				startInstallPermissionSettingActivity();
				return;
			}
			Uri apkUri =
					FileProvider.getUriForFile(LoginActivity.this, "com.selbetor.roundoctor.provider", new File(apkFilePath));
			//授予该Uri的临时读取权限
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		}else {
			// Below 7.0 a plain file Uri is accepted by the package installer.
			intent.setDataAndType(Uri.fromFile(new File(apkFilePath)), "application/vnd.android.package-archive");
		}
		startActivity(intent);
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	private void startInstallPermissionSettingActivity(){
		// Opens the system page where the user can let this package install unknown apps.
		Uri packageUri = Uri.parse("package:" + getPackageName());
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityForResult(intent, REQUEST_PERMISSION_APKINSTALL_RESULT);
	}

	/**
	 * Returns either a ResultPassHelper describing the failure or the RegisteredUser on success,
	 * and onPostExecute branches on that type.
	 */
	class LoginServerTask extends AsyncTask<Void, Void, Object> {
		ResultPassHelper resultPassHelper;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loaDialog.show();
		}
		
		@Override
		protected Object doInBackground(Void... params) {

			AuthToken token=null;
			try {
				// The password is sent as the MD5 of the trimmed text; any exception is turned by
				// ParseRetrofitError into a result that onPostExecute matches against known error
				// values.
				token = NetWorkService.createApi(SelbeTorToken.class, serverUrl).
						authorize(NetWorkService.client_credentials, "RegisteredUser", userId,MD5Util.md5(psd));
			} catch (Exception e) {
				return ParseRetrofitError.parse(e);
			}

			try {
				if (token == null) {
					// A missing token is reported like rejected credentials.
					return new ResultPassHelper().setProps("error", "oauth_token_error");
				}
				// Type 1 is looked up by phone number and saved as login type false; any other
				// type is looked up as an ID card number and saved as true, so nextStep reads the
				// right preference on the next launch.
				int type = DataUtil.checkIdType(userId);
				//设置登录用户
				if (type == 1) {
					registeredUser = NetWorkService.createLongApi(SelbeTorRegisteredUser.class, serverUrl).
							getByCellPhoneInConsumer(NetWorkService.bear + token.getAccess_token(), userId);
				} else {
					registeredUser = NetWorkService.createLongApi(SelbeTorRegisteredUser.class, serverUrl)
							.getRegisteredUser(NetWorkService.bear + token.getAccess_token(), userId);
				}
				if (registeredUser == null) {
					// A null user gets the generic network-failure message instead of a
					// credentials message.
					return new ResultPassHelper().setProps("error_occur", "timeout");
				}

				//保存当前的登录用户和密码
				PreferUtils.getIntance().setIdCardNo(registeredUser.getIdCardNo());
				PreferUtils.getIntance().setUserPhone(registeredUser.getCellPhone());
				PreferUtils.getIntance().setPassword(psd);
				
				if(type==1){
					PreferUtils.getIntance().setLoginType(false);
				}else{
					PreferUtils.getIntance().setLoginType(true);
				}
				
				// This lookup has its own try block so that a failure here does not fail the
				// login; a null account or packageId -1 stores an empty id, and the account,
				// possibly null, is still put on the application object.
				try {
					HHAccount hhAccount = NetWorkService.createApi(SelbetorHHAccount.class, serverUrl).getHHAccount(NetWorkService.bear + token.getAccess_token(), registeredUser.getIdCardNo());
					if(hhAccount == null || hhAccount.getPackageId()==-1){
						PreferUtils.getIntance().setHHUUid(registeredUser.getIdCardNo(),"");
					}else{
						PreferUtils.getIntance().setHHUUid(registeredUser.getIdCardNo(),hhAccount.getHhId());
					}
					RounDoctorApplication.getInstance().setHhAccount(hhAccount);
				}catch (Exception e){
					e.printStackTrace();
				}

				//保存当前登录用户对象
				RounDoctorApplication.getInstance().setRegisterUser(registeredUser);
				//保存token
				RounDoctorApplication.getInstance().setToken(token);

				// Client ids are joined with commas and the last comma is cut off; for example,
				// ids A and B give "A,B," and then "A,B". An empty agency set writes no agency
				// string but still saves the serial number, and a missing device saves both as
				// empty strings.
				String agencyStr = "";
				String sn = "";
				ECGDevice device = registeredUser.getDevice();
				if(device != null){
					Set<ThirdAgency> thisecgAgencies = device.getAgencySet();
					if (thisecgAgencies != null && !thisecgAgencies.isEmpty()) {
						for (ThirdAgency ta : thisecgAgencies) {
							agencyStr += ta.getClientId() + ",";
						}
						agencyStr =  agencyStr.substring(0, agencyStr.lastIndexOf(","));
						PreferUtils.getIntance().setThirdAgency(registeredUser.getIdCardNo(), agencyStr);
					}
					sn = device.getSerialNo();
					PreferUtils.getIntance().setSerialNo(registeredUser.getIdCardNo(), sn);
				}else{
					PreferUtils.getIntance().setThirdAgency(registeredUser.getIdCardNo(), agencyStr);
					PreferUtils.getIntance().setSerialNo(registeredUser.getIdCardNo(), sn);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Other failures during the lookup or the saving are turned into a result by
				// ParseExcepiton.
				return ParseExcepiton.parse(e);
			}
			return registeredUser;
		}

		@Override
		protected void onPostExecute(Object o) {
			super.onPostExecute(o);
			// A finishing activity cannot show dialogs, so the result is dropped.
			if (LoginActivity.this.isFinishing()) {
				return;
			}
			loaDialog.dismiss();
			if (o instanceof ResultPassHelper) {
				resultPassHelper = (ResultPassHelper) o;
				if ("error".equals(resultPassHelper.getName())) {
					String msg = "";
					// An unregistered account gets the register prompt instead of an error notice.
					if ("invalid_client".equals(resultPassHelper.getValue())) {
						signDialog("您输入的手机号还未注册，请先注册再登录");
						return;
					}
					if ("unauthorized_client".equals(resultPassHelper.getValue())) {
						msg = "手机号码或者密码错误，请您确认后再登录";
					}
					if ("oauth_token_error".equals(resultPassHelper.getValue())) {
						msg = "手机号码或者密码错误，请您确认后再登录";
					}
					if ("timeout".equals(resultPassHelper.getValue())) {
						msg = "网络连接超时，请稍候重试";
					}
					if ("400bad_request".equals(resultPassHelper.getValue())) {
						msg = "手机号码或者密码错误，请您确认后登录";
					}
					noticeDialog(msg);
					return;
				}
				if ("error_occur".equals(resultPassHelper.getName())) {
					noticeDialog("由于网络原因，没有获取到信息，请稍候重试");
					return;
				}

			}
			if (o instanceof RegisteredUser) {
				// The loading dialog is shown again for the chat login and stays until emCallBack
				// dismisses it; the chat credentials come from the user just fetched.
				loaDialog.show();
				//进行登录环信的操作
				RounDoctorApplication.getInstance().logInfo();
				EMChatManager.getInstance().login(registeredUser.getEasemobUserName(), registeredUser.getEasemobPassword(), emCallBack);
			}
		}
	}

	/**
	 * Ends the login flow after the chat login: success moves on, and failure stays on this
	 * screen.
	 */
	EMCallBack emCallBack=new EMCallBack() {
		@Override
		public void onSuccess() {
			if (LoginActivity.this.isFinishing()) {
				return;
			}
			loaDialog.dismiss();
			Intent itn = new Intent(LoginActivity.this,
					MainActivity.class);
			startActivity(itn);
			// The login screen is finished so Back does not return to it.
			finish();
		}

		@Override
		public void onError(int code, String message) {
			//登录失败，清除保存的密码
			PreferUtils.getIntance().setPassword("");
			if (LoginActivity.this.isFinishing()) {
				return;
			}
			// The dialog and toast are posted with runOnUiThread rather than touched directly from
			// the callback.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loaDialog.dismiss();
					ToastUtil.showShort(LoginActivity.this, "登录失败：即时通信云用户名或密码错误");
				}
			});
		}

		@Override
		public void onProgress(int progress, String status) {
			// Progress is only printed to standard output and is not shown in the UI.
			System.out.println("环信登录："+status);
		}
	};
}
