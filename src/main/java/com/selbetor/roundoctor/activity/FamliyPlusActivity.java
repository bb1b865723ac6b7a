/*
 * Lets a signed-in user add a family member (a Patient bound to their RegisteredUser) and then set
 * that member's photo. The user first enters an ID card number in the check panel. A worker thread
 * looks it up, and the handler then shows the edit form, either prefilled from the existing record
 * or empty, with the ID field locked. Saving validates the form and runs a worker that registers
 * and binds the member, or offers to bind an existing one. Every worker reports back through
 * message codes to the handler, which dismisses loaDialog and updates the UI on the main thread.
 * Workers and the handler share state through the patient, patiPhoto, regiUser and reson fields.
 */
package com.selbetor.roundoctor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.Gender;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.PatientPhoto;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_register.SelbeTorPatient;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.IDCardValidator;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.RegexUtil;
import com.selbetor.model.util.StringUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.utils.CacheManager;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.ImageUtil;
import com.selbetor.roundoctor.utils.ParseExcepiton;
import com.selbetor.roundoctor.utils.PhotoUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * One screen holds two phases. checkLyt is shown first, and scrollView holds the member form that
 * replaces it once the ID lookup returns. The photo edit icon stays hidden until a save succeeds.
 */
public class FamliyPlusActivity extends BaseActivity implements View.OnClickListener {

	private TextView titleName;
	private EditText namET;
	private EditText idCardET;
	private EditText phonET;
	private EditText nickET;
	private Button saveBtn;
	private ImageView photoIMG;
	private ImageView modifyIMG;
	private NestedScrollView scrollView;
	private RelativeLayout checkLyt;
	private Button checkBtn;
	private EditText checkIdCardET;

	/**
	 * ID card number from the check step. The lookup thread reads it, and OBTAIN_PATIENT_FAILED
	 * copies it into the locked form field.
	 */
	private String checkIdCN;
	private String name;
	private String phone;
	private String nick;
	private String idCardNo;
	/**
	 * Text of the last error. Worker threads write it before sending SAVE_FAILED, SAVE_TIMEOUT or
	 * OBTAIN_PATIENT_EXCEPTION, and the handler shows it.
	 */
	private String reson;
	/**
	 * Member being edited. The lookup fills it with the server record, and a save either fills
	 * that record or builds a new one. After a successful register it is replaced by the server's
	 * returned patient. Its ID card number keys the photo upload and the cache.
	 */
	private Patient patient;
	/**
	 * Photo record of the member. It stays null until the first create upload succeeds, so
	 * uploadNewPhoto can choose between create and update.
	 */
	private PatientPhoto patiPhoto;
	/**
	 * Set to true only when the check lookup found an existing patient. Save then edits that
	 * fetched object instead of a fresh Patient, so any fields the form does not touch keep their
	 * server values.
	 */
	private boolean isCreate = false;
	/**
	 * Cached account of the signed-in user, which may be null. The save and bind workers fetch it
	 * when missing, and append the new member to its patient list after a successful bind.
	 */
	private RegisteredUser regiUser;
	/**
	 * ID card number of the signed-in user. It is passed as the owner in bindPatient and
	 * addHHMember.
	 */
	private String regIdCardNo;
	/**
	 * Read per signed-in user. When it is empty, the extra addHHMember call after a bind is
	 * skipped.
	 */
	private String hhUUid;
	private String serverUrl;

	/**
	 * Handler message codes. Only their distinctness within the handler's switch matters.
	 */
	private final int SAVE_SUCCESS = 100;
	private final int SAVE_FAILED = 101;
	private final int SAVE_TIMEOUT = 300;
	private final int OBTAIN_PATIENT_SUCCESS = 600;
	private final int OBTAIN_PATIENT_FAILED = 601;
	private final int OBTAIN_PATIENT_EXCEPTION = 604;
	// 照片部分
	private final int PROFILEINFO_FILE_NULL = 22;
	private final int SAVE_PROFILE_INFO_SUCCESS = 23;
	private final int SAVE_PROFILE_INFO_FAILED = 24;
	private final int USERPHOTO_OBATIAN_RESULT_SUCCESS = 26;
	private final int USERPHOTO_OBATIAN_RESULT_FAILED = 27;

	/**
	 * Request codes for startActivityForResult and the permission requests. Gallery and camera
	 * results both lead into a crop that returns with CODE_RESULT_REQUEST.
	 */
	private static final int CODE_GALLERY_REQUEST = 5000;
	private static final int CODE_CAMERA_REQUEST = 5001;
	private static final int CODE_RESULT_REQUEST = 5002;
	/*
	 * 相机权限请求码
	 */
	private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 5003;
	private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 5004;
	private Uri imageUri;
	private Uri cropImageUri;
	/**
	 * Fixed files in the external storage root. The camera writes the full picture to fileUri, and
	 * the crop step writes its output to fileCropUri. Both are reused on every pick.
	 */
	private File fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/photo.jpg");
	private File fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");
	private Bitmap protraitBitmap;
	/**
	 * Pixel size of the square crop output, passed with a 1:1 aspect to PhotoUtils.cropImageUri.
	 */
	private static final int OUTPUT_X = 240;
	private static final int OUTPUT_Y = 240;

	private final int CHECK_IDCARDNO_EXISTS = 590;

	/**
	 * Reads the server URL, the signed-in user's ID card number and the cached user before
	 * initView. Every later network call depends on these values.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_famliy_plus);
		serverUrl = PreferUtils.getIntance().getServerUrl();
		regIdCardNo = PreferUtils.getIntance().getIdCardNo();
		regiUser = RounDoctorApplication.getInstance().getRegisterUser();
		hhUUid = PreferUtils.getIntance().getHHUUid(regIdCardNo);
		initView();
		hideKeyboard();
	}

	@Override
	protected void onStart() {
		super.onStart();
		hideKeyboard();
	}

	/**
	 * Closes the screen without saving anything.
	 */
	public void onBack(View v) {
		finish();
	}

	/**
	 * Binds the views and routes the three clickable ones to onClick. The photo edit icon starts
	 * hidden because an upload needs a saved member's ID card number.
	 */
	private void initView() {
		titleName = findViewById(R.id.title_name);
		namET = findViewById(R.id.famliyplus_name);
		idCardET = findViewById(R.id.famliyplus_idcardno);
		phonET = findViewById(R.id.famliyplus_phone);
		nickET = findViewById(R.id.famliyplus_nick);
		saveBtn = findViewById(R.id.famliyplus_save);
		photoIMG = findViewById(R.id.famliyplus_photo);
		modifyIMG = findViewById(R.id.famliyplus_photo_modify);
		scrollView = findViewById(R.id.famliyplus_patinfo);
		checkLyt = findViewById(R.id.famliyplus_checklyt);
		checkBtn = findViewById(R.id.famliyplus_checkbtn);
		checkIdCardET = findViewById(R.id.famliyplus_checkidcardno);

		saveBtn.setOnClickListener(this);
		checkBtn.setOnClickListener(this);
		modifyIMG.setOnClickListener(this);
		modifyIMG.setVisibility(View.GONE);

		titleName.setText("添加成员");
	}

	/**
	 * The three checks are separate ifs. A click matches at most one view, so only one branch
	 * runs.
	 */
	@Override
	public void onClick(View v) {
		if (modifyIMG == v) {
			changePhoto();
		}
		if (checkBtn == v) {
			if (!CommUtils.isNetWorkConnected(this)) {
				ToastUtil.showShort(this, "网络不可用");
				return;
			}
			// The value is kept in a field because the worker thread and a later handler branch
			// both read it.
			checkIdCN = checkIdCardET.getText().toString().trim();
			if (TextUtils.isEmpty(checkIdCN)) {
				ToastUtil.showShort(this, "身份证号不能为空");
				return;
			}
			if (!IDCardValidator.isValidateIDCard(checkIdCN)) {
				ToastUtil.showShort(this, "身份证号有误，请您确认");
				return;
			}
			// Each message the worker can send leads to a handler branch that dismisses this
			// dialog.
			loaDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						AuthToken token = CommUtils.refreshToken();
						SelbeTorPatient api = NetWorkService.createApi(SelbeTorPatient.class,
								PreferUtils.getIntance().getServerUrl());
						Patient patient = api.getPatient(NetWorkService.bear + token.getAccess_token(), checkIdCN);
						// A null result means no member exists yet with this number. The handler
						// then opens an empty form with that number locked.
						if (patient == null) {
							handler.sendEmptyMessage(OBTAIN_PATIENT_FAILED);
							return;
						}
						// isCreate and the field are written before the message is sent, so the
						// handler sees them when it runs.
						isCreate = true;
						FamliyPlusActivity.this.patient = patient;
						handler.sendEmptyMessage(OBTAIN_PATIENT_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including a failed token refresh, is turned into a message.
						// An expired login gets a fixed re-login text instead of the raw value.
						ResultPassHelper re = ParseExcepiton.parsException(e);
						reson = re.getValue();
						if ("oauth_token_error".equals(re.getValue())) {
							reson = "您的登录信息已失效，请退出后重新登录";
						}
						handler.sendEmptyMessage(OBTAIN_PATIENT_EXCEPTION);
					}
				}
			}).start();
		}
		if (v == saveBtn) {
			if (!CommUtils.isNetWorkConnected(this)) {
				ToastUtil.showShort(this, "网络不可用");
				return;
			}
			// Fields are validated in order: name, ID card number, then phone. The first failure
			// shows a toast and stops the save before anything is sent.
			name = namET.getText().toString().trim();
			phone = phonET.getText().toString().trim();
			nick = nickET.getText().toString().trim();
			idCardNo = idCardET.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				ToastUtil.showShort(this, "姓名不能为空");
				return;
			}
			if (!StringUtil.verifyName(name)) {
				ToastUtil.showShort(this, "姓名应该是汉字或者英文字母");
				return;
			}
			if (TextUtils.isEmpty(idCardNo)) {
				ToastUtil.showShort(this, "身份证号不能为空");
				return;
			}
			if (!IDCardValidator.isValidateIDCard(idCardNo)) {
				ToastUtil.showShort(this, "身份证号不符合规则");
				return;
			}
			if (TextUtils.isEmpty(phone)) {
				ToastUtil.showShort(this, "手机号不能为空");
				return;
			}
			if (!RegexUtil.phone(phone)) {
				ToastUtil.showShort(this, "手机号码有误");
				return;
			}
			// With no prior lookup hit, the member is built from scratch. Otherwise the fetched
			// record is edited in place.
			if (!isCreate) {
				patient = new Patient();
			}
			patient.setCellPhone(phone);
			patient.setIdCardNo(idCardNo);
			patient.setName(name);
			patient.setNickName(nick);
			try {
				// Birth date is derived from the ID card number through StringUtil.getBirthDay and
				// parsed with DateUtils.sdf_yyyy_MM_dd. On a ParseException the date is left as it
				// was.
				patient.setDateOfBirth(DateUtils.sdf_yyyy_MM_dd.parse(StringUtil.getBirthDay(idCardNo)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Gender also comes from the ID card number. Only the male result maps to male, and
			// any other value becomes female.
			if (StringUtil.getGender(idCardNo).equals("男")) {
				patient.setGender(Gender.male);
			} else {
				patient.setGender(Gender.female);
			}
			patient.setName(name);
			loaDialog.show();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						AuthToken token = CommUtils.refreshToken();
						SelbeTorPatient api = NetWorkService.createApi(SelbeTorPatient.class,
								PreferUtils.getIntance().getServerUrl());
						// Checks again, with the typed number, whether a member exists. If one
						// does, the worker hands that patient to the main thread through
						// message.obj and does not register anything. The user then decides in
						// addPatientDialog.
						Patient patient = api.getPatient(NetWorkService.bear + token.getAccess_token(), idCardNo);
						if (patient != null) {
							Message message = handler.obtainMessage(CHECK_IDCARDNO_EXISTS);
							message.obj = patient;
							handler.sendMessage(message);
							return;
						}

						// The signed-in user is fetched on demand when the cache is empty, and
						// stored back in the application for other screens.
						if (regiUser == null) {
							regiUser = NetWorkService.createApi(SelbeTorRegisteredUser.class, serverUrl)
									.getRegisteredUser(NetWorkService.bear + token.getAccess_token(), regIdCardNo);
							if (regiUser != null) {
								RounDoctorApplication.getInstance().setRegisterUser(regiUser);
							}
						}

						SelbeTorPatient api1 = NetWorkService.createApi(SelbeTorPatient.class, serverUrl);
						// Registers the member built on the main thread. A null reply is reported
						// as a failure and nothing is bound.
						Patient pati = api1.registerPatient(NetWorkService.bear + token.getAccess_token(),
								FamliyPlusActivity.this.patient);
						if (pati == null) {
							reson = "由于网络等情况导致失败";
							handler.sendEmptyMessage(SAVE_FAILED);
							return;
						}
						SelbeTorRegisteredUser userApi = NetWorkService.createApi(SelbeTorRegisteredUser.class, serverUrl);
						// Links the new member to the signed-in user. A name other than "success"
						// is a refusal, and the value "not_available" is shown as already being a
						// family member.
						ResultPassHelper re = userApi.bindPatient(NetWorkService.bear + token.getAccess_token(),
								regIdCardNo, pati.getIdCardNo());
						if (re == null) {
							reson = "由于网络等情况导致失败";
							handler.sendEmptyMessage(SAVE_FAILED);
							return;
						} else {
							if (!re.getName().equals("success")) {
								if (re.getValue().equals("not_available")) {
									reson = "该成员已是您的家庭成员";
								} else {
									reson = "创建该成员失败，请稍候重试";
								}
								handler.sendEmptyMessage(SAVE_FAILED);
								return;
							} else {
								// Keeps the cached account in step with the server after the bind.
								regiUser.getPatients().add(pati);
								RounDoctorApplication.getInstance().setRegisterUser(regiUser);
								// The extra account step has its own catch. A failure there is
								// only logged, so it does not turn an already completed bind into
								// an error.
								try {
									if (!TextUtils.isEmpty(hhUUid)) {
										SelbetorHHAccount hhAccountApi = NetWorkService
												.createApi(SelbetorHHAccount.class, serverUrl);
										HHAccount account = hhAccountApi.addHHMember(
												NetWorkService.bear + token.getAccess_token(), idCardNo, regIdCardNo);
										if (account != null) {
											RounDoctorApplication.getInstance().setHhAccount(account);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// The server's copy replaces the local one before SAVE_SUCCESS, so the
						// photo steps use the registered record.
						FamliyPlusActivity.this.patient = pati;
						handler.sendEmptyMessage(SAVE_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
						ResultPassHelper re = ParseExcepiton.parsException(e);
						reson = re.getValue();
						if ("oauth_token_error".equals(re.getValue())) {
							reson = "您的登录信息已失效，请退出后重新登录";
						}
						// Any exception in the chain ends here. The handler shows it in a notice
						// dialog just like SAVE_FAILED.
						handler.sendEmptyMessage(SAVE_TIMEOUT);
					}
				}
			}).start();
		}
	}

	/**
	 * Shown when save finds the ID card number already in use. Html.fromHtml renders the existing
	 * owner's name in red. The dialog cannot be cancelled, so the user has to pick one of the two
	 * buttons.
	 */
	protected void addPatientDialog(Patient patient) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("友情提示");
		if (!TextUtils.isEmpty(patient.getName())) {
			b.setMessage(Html.fromHtml("您输入的身份证号已经被用户 <font color='red'>" + patient.getName()
					+ "</font>  使用，是否将该用户添加到您家庭成员里？"));
		} else {
			b.setMessage("您输入的身份证号已经被使用，是否将该用户添加到您家庭成员里？");
		}
		// Accepting copies the existing name and phone into the form for display, then binds that
		// existing patient without registering a new one.
		b.setPositiveButton("立即添加", (dialog, which) -> {
			dialog.dismiss();
			if (!TextUtils.isEmpty(patient.getName())) {
				namET.setText(patient.getName());
			}
			if (!TextUtils.isEmpty(patient.getCellPhone())) {
				phonET.setText(String.valueOf(patient.getCellPhone()));
			}
			addPatientTask(patient);
		});
		// Declining only closes the dialog, so the user can correct the number and save again.
		b.setNegativeButton("返回修改", (dialog, which) -> dialog.dismiss());
		b.setCancelable(false);
		b.show();
	}

	/**
	 * Same bind and follow-up steps as the save worker, minus registration. The field patient is
	 * not replaced here. It already carries the ID card number the lookup matched, which the photo
	 * upload later uses.
	 */
	private void addPatientTask(Patient patient) {
		if (!CommUtils.isNetWorkConnected(this)) {
			ToastUtil.showShort(this, "网络不可用");
			return;
		}
		loaDialog.show();
		new Thread(() -> {
			try {
				AuthToken token = CommUtils.refreshToken();
				if (regiUser == null) {
					regiUser = NetWorkService.createApi(SelbeTorRegisteredUser.class, serverUrl)
							.getRegisteredUser(NetWorkService.bear + token.getAccess_token(), regIdCardNo);
					if (regiUser != null) {
						RounDoctorApplication.getInstance().setRegisterUser(regiUser);
					}
				}
				SelbeTorRegisteredUser userApi = NetWorkService.createApi(SelbeTorRegisteredUser.class, serverUrl);
				ResultPassHelper re = userApi.bindPatient(NetWorkService.bear + token.getAccess_token(), regIdCardNo,
						patient.getIdCardNo());
				if (re == null) {
					reson = "由于网络等情况导致失败";
					handler.sendEmptyMessage(SAVE_FAILED);
					return;
				} else {
					if (!re.getName().equals("success")) {
						if (re.getValue().equals("not_available")) {
							reson = "该成员已是您的家庭成员";
						} else {
							reson = "创建该成员失败，请稍候重试";
						}
						handler.sendEmptyMessage(SAVE_FAILED);
						return;
					} else {
						regiUser.getPatients().add(patient);
						RounDoctorApplication.getInstance().setRegisterUser(regiUser);
						try {
							if (!TextUtils.isEmpty(hhUUid)) {
								SelbetorHHAccount hhAccountApi = NetWorkService.createApi(SelbetorHHAccount.class,
										serverUrl);
								HHAccount account = hhAccountApi.addHHMember(NetWorkService.bear + token.getAccess_token(),
										idCardNo, regIdCardNo);
								if (account != null) {
									RounDoctorApplication.getInstance().setHhAccount(account);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				handler.sendEmptyMessage(SAVE_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				ResultPassHelper re = ParseExcepiton.parsException(e);
				reson = re.getValue();
				if ("oauth_token_error".equals(re.getValue())) {
					reson = "您的登录信息已失效，请退出后重新登录";
				}
				handler.sendEmptyMessage(SAVE_TIMEOUT);
			}
		}).start();
	}

	/**
	 * Created on the main thread when the activity is constructed, so every handleMessage call
	 * runs on the main thread. This lets workers touch views only through it.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHECK_IDCARDNO_EXISTS:
				// Results that arrive after finish() are dropped, so no dialog is shown on a
				// closing activity.
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				Patient patient = (Patient) msg.obj;
				addPatientDialog(patient);
				break;

			case OBTAIN_PATIENT_SUCCESS:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				// Swaps the check panel for the form and locks the ID field. Only non-empty fields
				// of the fetched record are copied, so blanks do not overwrite the form's
				// defaults.
				scrollView.setVisibility(View.VISIBLE);
				checkLyt.setVisibility(View.GONE);
				if (FamliyPlusActivity.this.patient != null) {
					idCardET.setText(FamliyPlusActivity.this.patient.getIdCardNo());
					idCardET.setEnabled(false);

					if (!TextUtils.isEmpty(FamliyPlusActivity.this.patient.getName())) {
						namET.setText(FamliyPlusActivity.this.patient.getName());
					}
					if (!TextUtils.isEmpty(FamliyPlusActivity.this.patient.getCellPhone())) {
						phonET.setText(String.valueOf(FamliyPlusActivity.this.patient.getCellPhone()));
					}
					if (!TextUtils.isEmpty(FamliyPlusActivity.this.patient.getNickName())) {
						nickET.setText(String.valueOf(FamliyPlusActivity.this.patient.getNickName()));
					}
				}
				noticeDialog("该成员已被其他用户创建，您可以直接添加");
				break;

			// Sent when the lookup returned null. The form opens empty, with the checked number
			// filled in and locked.
			case OBTAIN_PATIENT_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(FamliyPlusActivity.this, "您可以正常添加");
				scrollView.setVisibility(View.VISIBLE);
				checkLyt.setVisibility(View.GONE);
				idCardET.setText(checkIdCN);
				idCardET.setEnabled(false);
				break;
			// The check panel stays visible here, so the user can retry the lookup.
			case OBTAIN_PATIENT_EXCEPTION:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(FamliyPlusActivity.this, reson);

				break;
			// Showing the edit icon only now means a photo can be set only for a saved member.
			case SAVE_SUCCESS:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				finishDialog("保存成功！");
				modifyIMG.setVisibility(View.VISIBLE);
				break;
			case SAVE_TIMEOUT:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog(reson);
				break;
			case SAVE_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog(reson);
				break;
			case USERPHOTO_OBATIAN_RESULT_SUCCESS:
				Bitmap photoBitmap = BitmapFactory.decodeByteArray(patiPhoto.getPhoto(), 0, patiPhoto.getPhoto().length);
				photoIMG.setImageBitmap(ImageUtil.createCircleImage(photoBitmap, photoIMG.getMeasuredWidth(), true));
				break;
			case USERPHOTO_OBATIAN_RESULT_FAILED:
				if (patiPhoto != null) {
					Bitmap cachedPhotoBitmap = BitmapFactory.decodeByteArray(patiPhoto.getPhoto(), 0, patiPhoto.getPhoto().length);
					photoIMG.setImageBitmap(ImageUtil.createCircleImage(cachedPhotoBitmap, photoIMG.getMeasuredWidth(), true));
				}
				break;
			case SAVE_PROFILE_INFO_SUCCESS:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(FamliyPlusActivity.this, "头像上传成功");
				// The bitmap comes from the crop result. It is drawn as a circle sized by the
				// view's measured height.
				photoIMG.setImageBitmap(ImageUtil.createCircleImage(protraitBitmap, photoIMG.getMeasuredHeight(), true));
				break;
			case PROFILEINFO_FILE_NULL:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("没有得到图片");

				break;
			case SAVE_PROFILE_INFO_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("头像上传失败");
				break;
			default:
				break;
			}
		}

	};

	/* 修改头像 */
	public void changePhoto() {
		List<String> items = new ArrayList<String>();
		items.add(getString(R.string.img_from_album));
		items.add(getString(R.string.img_from_camera));
		CharSequence[] itemArray = new CharSequence[items.size()];
		itemArray = items.toArray(itemArray);
		imageChooseItem(itemArray);
	}

	/* 选择上传模式 */
	public void imageChooseItem(CharSequence[] items) {
		new AlertDialog.Builder(FamliyPlusActivity.this).setTitle("上传头像").setIcon(android.R.drawable.btn_star)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// 相册选图
						if (item == 0) {
							autoObtainStoragePermission();
						}
						// 手机拍照
						else if (item == 1) {
							autoObtainCameraPermission();
						}
					}
				}).create().show();
	}

	/**
	 * The camera path needs both CAMERA and READ_EXTERNAL_STORAGE, and asks for both in one
	 * request. The rationale toast only informs the user. The request is made either way, and its
	 * answer arrives in onRequestPermissionsResult.
	 */
	private void autoObtainCameraPermission() {

		if (ContextCompat.checkSelfPermission(FamliyPlusActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(FamliyPlusActivity.this,
						Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			if (hasSdcard()) {
				imageUri = Uri.fromFile(fileUri);
				// 通过FileProvider创建一个content类型的Uri
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					imageUri = FileProvider.getUriForFile(FamliyPlusActivity.this,
							"com.selbetor.roundoctor.provider", fileUri);
				}
				PhotoUtils.takePicture(FamliyPlusActivity.this, imageUri, CODE_CAMERA_REQUEST);
			} else {
				ToastUtil.showShort(FamliyPlusActivity.this, "设备没有SD卡！");
			}
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(FamliyPlusActivity.this,
					Manifest.permission.CAMERA)) {
				ToastUtil.showShort(this, "您已经拒绝过一次");
			}
			ActivityCompat.requestPermissions(FamliyPlusActivity.this, new String[] { Manifest.permission.CAMERA,
					Manifest.permission.READ_EXTERNAL_STORAGE }, CAMERA_PERMISSIONS_REQUEST_CODE);
		}
	}

	/**
	 * Continues the camera or gallery flow once permission is granted. grantResults follows the
	 * order of the request, so for the camera request index 0 is CAMERA.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case CAMERA_PERMISSIONS_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (hasSdcard()) {
					imageUri = Uri.fromFile(fileUri);
					// 通过FileProvider创建一个content类型的Uri
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						imageUri = FileProvider.getUriForFile(FamliyPlusActivity.this,
								"com.selbetor.roundoctor.provider", fileUri);
					}
					PhotoUtils.takePicture(FamliyPlusActivity.this, imageUri, CODE_CAMERA_REQUEST);
				} else {
					ToastUtil.showShort(FamliyPlusActivity.this, "设备没有SD卡！");
				}
			} else {
				// 用户拒绝了授权
				ToastUtil.showShort(this, "请允许打开相机！！");
			}
			break;
		case STORAGE_PERMISSIONS_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				PhotoUtils.openPic(FamliyPlusActivity.this, CODE_GALLERY_REQUEST);
			} else {
				// 用户拒绝了授权
				ToastUtil.showShort(this, "请允许打操作SDCard！！");
			}
			break;
		}
	}

	/**
	 * Only RESULT_OK is handled, so a cancelled pick, shot or crop just ends the flow. Gallery and
	 * camera both lead to a square crop, and the crop result triggers the upload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CODE_GALLERY_REQUEST:
				if (hasSdcard()) {
					cropImageUri = Uri.fromFile(fileCropUri);
					// The picked content Uri is first resolved to a file path through
					// PhotoUtils.getPath, so it can be wrapped by the FileProvider on Android N
					// and later.
					Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						newUri = FileProvider.getUriForFile(FamliyPlusActivity.this,
								"com.selbetor.roundoctor.provider", new File(newUri.getPath()));
					}
					PhotoUtils.cropImageUri(FamliyPlusActivity.this, newUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y,
							CODE_RESULT_REQUEST);

				} else {
					ToastUtil.showShort(FamliyPlusActivity.this, "设备没有SD卡！");
				}
				break;
			case CODE_CAMERA_REQUEST:
				// Crops the file the camera wrote through imageUri, which was set before
				// takePicture.
				cropImageUri = Uri.fromFile(fileCropUri);
				PhotoUtils.cropImageUri(FamliyPlusActivity.this, imageUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y,
						CODE_RESULT_REQUEST);
				break;
			case CODE_RESULT_REQUEST:
				// Reads the cropped file back. A null bitmap is reported by uploadNewPhoto as
				// PROFILEINFO_FILE_NULL.
				protraitBitmap = PhotoUtils.getBitmapFromUri(cropImageUri, FamliyPlusActivity.this);
				uploadNewPhoto();
				break;
			}
		}
	}

	/**
	 * Opens the gallery right away when read permission is already held. Otherwise the gallery
	 * opens from onRequestPermissionsResult after a grant.
	 */
	private void autoObtainStoragePermission() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
					STORAGE_PERMISSIONS_REQUEST_CODE);
		} else {
			PhotoUtils.openPic(FamliyPlusActivity.this, CODE_GALLERY_REQUEST);
		}
	}

	/**
	 * Check if the device has the SDcard
	 */
	public static boolean hasSdcard() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	// ---------上传照片
	@SuppressLint("HandlerLeak")
	private void uploadNewPhoto() {
		if (loaDialog != null) {
			loaDialog.setLoadText("正在上传头像···");
			loaDialog.show();
		}

		new Thread() {
			@Override
			public void run() {
				if (protraitBitmap == null) {
					handler.sendEmptyMessage(PROFILEINFO_FILE_NULL);
					return;
				}
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument 30 does not change the output
					// bytes.
					protraitBitmap.compress(Bitmap.CompressFormat.PNG, 30, bos);
					PatientPhoto photo = null;
					// The first upload on this screen creates the photo record. Once the create
					// succeeded, patiPhoto is held and later uploads update it.
					if (patiPhoto == null) {
						patiPhoto = new PatientPhoto();
						patiPhoto.setIdCardNo(patient.getIdCardNo());
						patiPhoto.setPhoto(bos.toByteArray());
						photo = uploadPatiPhoto(patiPhoto);
						if (photo == null) {
							// Clearing patiPhoto after a failed create makes the next attempt
							// create again instead of updating a record that does not exist.
							patiPhoto = null;
						}
					} else {
						patiPhoto.setPhoto(bos.toByteArray());
						photo = updataPatiPhoto();
					}
					if (photo == null) {
						handler.sendEmptyMessage(SAVE_PROFILE_INFO_FAILED);
						return;
					}
					// The cache key is "reg_pati" followed by the member's ID card number.
					// Deleting before saving replaces any older cached photo for that member.
					CacheManager.deleteCache(FamliyPlusActivity.this, "reg_pati" + patient.getIdCardNo());
					CacheManager.saveObject(FamliyPlusActivity.this, patiPhoto, "reg_pati" + patient.getIdCardNo());
					handler.sendEmptyMessage(SAVE_PROFILE_INFO_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(SAVE_PROFILE_INFO_FAILED);
				}
			}
		}.start();
	}

	private void getPatiPhoto() {
		try {
			AuthToken token = CommUtils.refreshToken();
			SelbeTorPatient api = NetWorkService.createByteLongApi(SelbeTorPatient.class, serverUrl);
			patiPhoto = api.getPatientPhotoById(NetWorkService.bear + token.getAccess_token(),
					patient.getIdCardNo());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the photo record on the server. It returns null on any exception, and the caller
	 * treats null as failure.
	 */
	private PatientPhoto uploadPatiPhoto(PatientPhoto photo) {
		try {
			AuthToken token = CommUtils.refreshToken();
			SelbeTorPatient api = NetWorkService.createByteLongApi(SelbeTorPatient.class, serverUrl);
			return api.createPatientPhoto(NetWorkService.bear + token.getAccess_token(), photo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the current patiPhoto, whose bytes the caller has just replaced. It returns null on
	 * any exception, and the caller treats null as failure.
	 */
	private PatientPhoto updataPatiPhoto() {
		try {
			AuthToken token = CommUtils.refreshToken();
			SelbeTorPatient api = NetWorkService.createByteLongApi(SelbeTorPatient.class, serverUrl);
			return api.updataPatientPhoto(NetWorkService.bear + token.getAccess_token(), patiPhoto);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
