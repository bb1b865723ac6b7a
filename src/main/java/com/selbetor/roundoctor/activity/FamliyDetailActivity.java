/*
 * Shows one family member of the logged-in registered user, passed in the intent as a Patient, and
 * lets the user edit the nickname and blood type, delete the member, or replace the member's
 * portrait. Each network action runs on its own thread: it refreshes the auth token, builds a
 * server API from the stored server URL, and sends a what code to the shared handler. On the main
 * thread that handler dismisses the loading dialog and reports the outcome. Save and delete both
 * edit the patient list of the registered user held in the application object, and fetch that user
 * first if it is missing. The portrait path runs from choosing album or camera, through a
 * permission check and a pick or shot into a fixed file, to a 240x240 crop, then a compressed
 * upload whose result is cached under "reg_pati" plus the member's id card number.
 */
package com.selbetor.roundoctor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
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
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.BloodType;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.PatientPhoto;
import com.selbetor.model.domain.model.PatientUploadPhoto;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_register.SelbeTorPatient;
import com.selbetor.model.interfaces.inter_register.SelbeTorPatientUploadPhoto;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.RegexUtil;
import com.selbetor.model.util.StringUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.dao.HHFamliyMemberDao;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.utils.CacheManager;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.ImageUtil;
import com.selbetor.roundoctor.utils.ParseExcepiton;
import com.selbetor.roundoctor.utils.PhotoUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class FamliyDetailActivity extends BaseActivity implements OnClickListener {

	private TextView titleName;
	private ImageView photoImg, modifyImg;
	private EditText namET, idCardET, phonET, nickET;
	private Button saveBtn, deletBtn;
	// spinner bloodtype
	private Spinner bloodTypeSpinner;
	// 00=Unknown, 01=A, 02=B, 03=AB, 04=O
	private int bloodType;

	/**
	 * Failure reason that the handler shows in the notice dialog; worker threads overwrite it
	 * before they send a failure code, so the handler must read it only after that message
	 * arrives.
	 */
	private String reson = "网络连接超时";
	/**
	 * Id card number of the logged-in registered user. It keys the preferences and both DAOs, and
	 * a member with this same number is refused deletion.
	 */
	private String regIdCardNo;
	private String name, phone, nick, hhUUid;
	/**
	 * Member being shown, or null if the intent carried none; save edits this object in place
	 * before sending it, and delete looks it up by id card number.
	 */
	private Patient patient;
	private RegisteredUser regiUser;
	private PatientUploadPhoto patientUploadPhoto;

	private Bitmap protraitBitmap;

	/**
	 * Request codes for the photo flow, all distinct so onActivityResult and
	 * onRequestPermissionsResult can tell which step returned; the upload variants are chosen only
	 * when photOrInfo is true.
	 */
	private static final int CODE_GALLERY_REQUEST = 5000;
	private static final int CODE_CAMERA_REQUEST = 5001;
	private static final int CODE_RESULT_REQUEST = 5002;
	private static final int CODE_GALLERY_UPLOAD_REQUEST = 5100;
	private static final int CODE_CAMERA_UPLOAD_REQUEST = 5101;
	private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 5003;
	private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 5004;

	/**
	 * 裁剪后的图像宽
	 */
	private static final int OUTPUT_X = 240;
	/**
	 * 裁剪后的图像高
	 */
	private static final int OUTPUT_Y = 240;

	/**
	 * What codes sent from worker threads to the handler, which switches on them, so every value
	 * in this set must stay distinct.
	 */
	private final int UPDATA_SUCCESS = 100;
	private final int UPDATA_FAILED = 101;
	private final int DELETE_SUCCESS = 200;
	private final int DELETE_FAILED = 201;
	private final int PROFILEINFO_FILE_NULL = 22;
	private final int SAVE_PROFILE_INFO_SUCCESS = 23;
	private final int SAVE_PROFILE_INFO_FAILED = 24;

	private final int USERPHOTO_OBATIAN_RESULT_SUCCESS = 26;
	private final int USERPHOTO_OBATIAN_RESULT_FAILED = 27;
	private final int UPLOAD_NOMALIMG_FAILED = 30;
	private final int UPLOAD_NOMALIMG_SUCCESS = 31;

	/**
	 * Where the camera writes its shot; kept in a field because the later crop step reads the
	 * image from this URI rather than from the returned intent.
	 */
	private Uri imageUri;
	private Uri cropImageUri;
	/**
	 * Portrait record from cache or server. Null means no server record is known, so
	 * uploadNewPhoto creates one rather than updating.
	 */
	private PatientPhoto patiPhoto;

	/**
	 * Picks between the plain portrait request codes (false) and the upload request codes (true);
	 * the portrait button sets it to false.
	 */
	private boolean photOrInfo = false;
	/**
	 * Fixed temporary files in external storage for the camera shot and the cropped result;
	 * uploadNewPhoto deletes both after an upload attempt.
	 */
	private File fileUri = new File(Environment.getExternalStorageDirectory()
			.getPath() + "/photo.jpg");
	private File fileCropUri = new File(Environment.getExternalStorageDirectory()
			.getPath() + "/crop_photo.jpg");
	private String serverUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_famliy_detail);

		// Views must be bound before initData, which reads and fills them.
		initView();

		regIdCardNo = PreferUtils.getIntance().getIdCardNo();
		hhUUid = PreferUtils.getIntance().getHHUUid(regIdCardNo);
		serverUrl = PreferUtils.getIntance().getServerUrl();

		Intent intent = getIntent();
		regiUser = RounDoctorApplication.getInstance()
				.getRegisterUser();
		// May be null, in which case initData leaves the fields empty and getPhoto returns at
		// once.
		patient = (Patient) intent.getSerializableExtra("Patient");

		initData();
		hideKeyboard();
	}

	private void initView() {
		titleName = (TextView) this.findViewById(R.id.title_name);
		photoImg = (ImageView) this.findViewById(R.id.famliydetail_photo);
		modifyImg = (ImageView) this.findViewById(R.id.famliydetail_photo_modify);
		namET = (EditText) this.findViewById(R.id.famliydetail_name);
		idCardET = (EditText) this.findViewById(R.id.famliydetail_idcardno);
		phonET = (EditText) this.findViewById(R.id.famliydetail_phone);
		nickET = (EditText) this.findViewById(R.id.famliydetail_nick);
		saveBtn = (Button) this.findViewById(R.id.famliydetail_save);
		deletBtn = (Button) this.findViewById(R.id.famliydetail_delete);
		bloodTypeSpinner = (Spinner) this.findViewById(R.id.famliydetail_bloodtype);

		titleName.setText("详情");
		saveBtn.setText("保存");
	}

	private void initData() {
		deletBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		modifyImg.setOnClickListener(this);
		bloodTypeSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The spinner position is used directly as the blood code, so position 3
						// means AB; save maps it back to a BloodType.
						bloodType = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// Id card, name and phone are filled but disabled, leaving only nickname and blood type
		// editable.
		if (patient != null) {
			phonET.setText(patient.getCellPhone() + "");
			namET.setText(patient.getName() + "");
			idCardET.setText(patient.getIdCardNo() + "");
			idCardET.setEnabled(false);
			namET.setEnabled(false);
			phonET.setEnabled(false);
			// A null blood type selects position 0 (unknown); BloodType.O selects position 4,
			// matching the field's code table.
			if (patient.getBloodType() == null) {
				bloodTypeSpinner.setSelection(0);
			} else if (patient.getBloodType() == BloodType.A) {
				bloodTypeSpinner.setSelection(1);
			} else if (patient.getBloodType() == BloodType.B) {
				bloodTypeSpinner.setSelection(2);
			} else if (patient.getBloodType() == BloodType.AB) {
				bloodTypeSpinner.setSelection(3);
			} else if (patient.getBloodType() == BloodType.O) {
				bloodTypeSpinner.setSelection(4);

			}
			if (!TextUtils.isEmpty(patient.getNickName())) {
				nickET.setText(patient.getNickName());
			}
		}

		// Without a network every write action is hidden; onClick checks again because the
		// connection can drop after the screen opens.
		if (!CommUtils.isNetWorkConnected(this)) {
			saveBtn.setVisibility(View.GONE);
			deletBtn.setVisibility(View.GONE);
			modifyImg.setVisibility(View.GONE);
		}

		getPhoto();
	}

	@Override
	protected void onStart() {
		super.onStart();
		hideKeyboard();
	}

	@Override
	public void onClick(View v) {
		if (v == saveBtn) {
			if (!CommUtils.isNetWorkConnected(this)) {
				ToastUtil.showShort(FamliyDetailActivity.this, "网络不可用");
				return;
			}
			// Values are trimmed, so input of spaces only counts as empty.
			name = namET.getText().toString().trim();
			phone = phonET.getText().toString().trim();
			nick = nickET.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				ToastUtil.showShort(FamliyDetailActivity.this, "姓名不能为空");
				return;
			}

			if (!StringUtil.verifyName(name)) {
				ToastUtil.showShort(FamliyDetailActivity.this, "姓名应该是汉字或者英文字母");
				return;
			}

			// 01=A, 02=B, 03=AB, 04=O
			if (bloodType == 1) {
				patient.setBloodType(BloodType.A);
			} else if (bloodType == 2) {
				patient.setBloodType(BloodType.B);
			} else if (bloodType == 3) {
				patient.setBloodType(BloodType.AB);
			} else if (bloodType == 4) {
				patient.setBloodType(BloodType.O);
			} else if (bloodType == 0) {
				patient.setBloodType(null);
			}

			if (TextUtils.isEmpty(phone)) {
				ToastUtil.showShort(FamliyDetailActivity.this, "手机号不能为空");
				return;
			}

			if (!RegexUtil.phone(phone)) {
				ToastUtil.showShort(FamliyDetailActivity.this, "手机号码有误");
				return;
			}

			// An empty nickname is sent as an empty string rather than left at its old value.
			if (TextUtils.isEmpty(nick)) {
				patient.setNickName("");
			} else {
				patient.setNickName(nick);
			}

			patient.setCellPhone(phone);
			patient.setName(name);
			// Shown here and dismissed by the handler on either UPDATA code.
			loaDialog.show();

			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						AuthToken token = CommUtils.refreshToken();

						// The application may hold no registered user yet; it is fetched with the
						// same token and stored back so later screens share it.
						if (regiUser == null) {
							regiUser = NetWorkService
									.createApi(SelbeTorRegisteredUser.class,
											serverUrl).getRegisteredUser(
											NetWorkService.bear
													+ token.getAccess_token(),
											regIdCardNo);

							if (regiUser != null) {
								RounDoctorApplication.getInstance()
										.setRegisterUser(regiUser);
							}
						}

						Patient newPati = NetWorkService
								.createApi(SelbeTorPatient.class, serverUrl)
								.updatePatient(
										NetWorkService.bear
												+ token.getAccess_token(),
										patient);

						// A null reply counts as failure with a server-error reason, and the
						// shared user is not touched.
						if (newPati == null) {
							reson = "服务器内部错误";
							handler.sendEmptyMessage(UPDATA_FAILED);
						} else {
							// Swaps the stale entry for the server's copy. The remove relies on
							// Patient's equals to find the entry that matches the edited object.
							regiUser.getPatients().remove(patient);
							regiUser.getPatients().add(newPati);
							RounDoctorApplication.getInstance()
									.setRegisterUser(regiUser);
							handler.sendEmptyMessage(UPDATA_SUCCESS);
						}
					} catch (Exception e) {
						// Any exception, including a failed token refresh, is turned into a reason
						// text; the token-error value is replaced by a message asking the user to
						// log in again.
						e.printStackTrace();
						ResultPassHelper helper = ParseExcepiton
								.parsException(e);
						reson = helper.getValue();

						if ("oauth_token_error".equals(helper.getValue())) {
							reson = "您的登录信息已失效，请退出后重新登录";
						}

						handler.sendEmptyMessage(UPDATA_FAILED);
					}

				}
			}).start();

		}

		if (v == deletBtn) {
			if (!CommUtils.isNetWorkConnected(this)) {
				ToastUtil.showShort(FamliyDetailActivity.this, "网络不可用");
				return;
			}

			// The member whose id card equals the registered user's own is refused before any
			// dialog.
			if (regIdCardNo.equals(patient.getIdCardNo())) {
				ToastUtil.showShort(FamliyDetailActivity.this, "该成员不能删除");
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("友情提示");
			builder.setMessage("您确定要删除该成员？");
			// Deletion runs only after the user confirms; cancel just closes the dialog.
			builder.setPositiveButton("确定",
					(dialog, which) -> deleteMember());
			builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
			builder.show();
		}

		// Portrait changes use the plain request codes, which end in a crop and uploadNewPhoto.
		if (modifyImg == v) {
			photOrInfo = false;
			changePhoto("上传头像");
		}

	}

	private void deleteMember() {
		this.loaDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				RegisteredUser newRegUser = null;
				try {
					AuthToken token = CommUtils.refreshToken();

					if (regiUser == null) {
						regiUser = NetWorkService.createApi(
								SelbeTorRegisteredUser.class, serverUrl)
								.getRegisteredUser(
										NetWorkService.bear
												+ token.getAccess_token(),
										regIdCardNo);
						if (regiUser != null) {
							RounDoctorApplication.getInstance()
									.setRegisterUser(regiUser);
						}
					}

					// A member also stored as a family member in the local HH table is first
					// removed from the HH account on the server, and the returned account is kept
					// in the application. Both branches then send the same registered-user update.
					if (HHFamliyMemberDao.getInstance(regIdCardNo).getHHFamilyMemberById(patient.getIdCardNo()) != null) {
						HHAccount hhAccount = NetWorkService
								.createApi(SelbetorHHAccount.class, serverUrl)
								.deleteHHMember(
										NetWorkService.bear
												+ token.getAccess_token(),
										patient.getIdCardNo(), regIdCardNo);
						if (hhAccount != null) {
							RounDoctorApplication.getInstance()
									.setHhAccount(hhAccount);
						}

						// The member is removed locally before the update, so the user sent to the
						// server no longer lists it.
						regiUser.getPatients().remove(patient);
						newRegUser = NetWorkService
								.createApi(SelbeTorRegisteredUser.class,
										serverUrl).updateRegisteredUser(
										NetWorkService.bear
												+ token.getAccess_token(),
										regiUser, true, null);
					} else {
						regiUser.getPatients().remove(patient);
						newRegUser = NetWorkService
								.createApi(SelbeTorRegisteredUser.class,
										serverUrl).updateRegisteredUser(
										NetWorkService.bear
												+ token.getAccess_token(),
										regiUser, true, null);
					}

				} catch (Exception e) {
					e.printStackTrace();
					ResultPassHelper helper = ParseExcepiton.parsException(e);
					reson = helper.getValue();
					
					if ("oauth_token_error".equals(helper.getValue())) {
						reson = "您的登录信息已失效，请退出后重新登录";
					}
				}

				// newRegUser stays null both when the server returns nothing and when any call
				// above throws. Either case reports failure with whatever reson was set, and the
				// member goes back into the shared registered user, which the server still has.
				if (newRegUser == null) {
					if (regiUser != null) {
						regiUser.getPatients().add(patient);
					}
					handler.sendEmptyMessage(DELETE_FAILED);
				} else {
					regiUser = newRegUser;
					RounDoctorApplication.getInstance()
							.setRegisterUser(regiUser);
					
					// If the deleted member was the selected patient, the selection falls back to
					// the registered user's own id, but only when that patient exists in the local
					// DAO.
					if (PreferUtils.getIntance().getSelectedPatid(regIdCardNo).equals(patient.getIdCardNo())) {
						if (PatientDao.getInstance(regIdCardNo).getPatientByPatid(regIdCardNo) != null) {
							PreferUtils.getIntance().setSelectedPatid(regIdCardNo, regIdCardNo);
						}
					}

					// The local patient row is removed only after the server accepted the update.
					PatientDao.getInstance(regIdCardNo).deletePatient(patient.getIdCardNo());

					handler.sendEmptyMessage(DELETE_SUCCESS);
				}
			}
		}).start();
	}

	private void getPhoto() {
		if (this.patient == null || patient.getIdCardNo() == null) {
			return;
		}

		// The cached photo is loaded first so there is still something to show if the server fetch
		// fails.
		this.patiPhoto = (PatientPhoto) CacheManager.readObject(this,
				"reg_pati" + patient.getIdCardNo());

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Replaces patiPhoto with the server result. A null reply clears it, while an
				// exception leaves the cached value, which then takes the success branch and is
				// saved again.
				getPatiPhoto();
				Message msg = new Message();
				if (patiPhoto != null) {
					CacheManager.saveObject(FamliyDetailActivity.this,
							patiPhoto, "reg_pati" + patient.getIdCardNo());
					msg.what = USERPHOTO_OBATIAN_RESULT_SUCCESS;
				} else {
					msg.what = USERPHOTO_OBATIAN_RESULT_FAILED;
				}

				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * Created in a field initializer, so it is bound to the looper of the thread that builds the
	 * activity and runs every case on that thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATA_SUCCESS: {
				// Each UI-touching case returns early once the activity is finishing, so no dialog
				// is shown or dismissed on a closing screen.
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(FamliyDetailActivity.this, "更新成功！");
				// RESULT_OK tells the caller that the member list changed.
				setResult(RESULT_OK);
				finish();
			}
				break;
			case UPDATA_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("修改失败：" + reson);
				break;
			case DELETE_SUCCESS: {
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(FamliyDetailActivity.this, "删除成功！");
				setResult(RESULT_OK);
				finish();
			}
				break;
			case DELETE_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("删除失败：" + reson);
				break;
			case PROFILEINFO_FILE_NULL:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("没有得到图片");
				break;

			case SAVE_PROFILE_INFO_SUCCESS: {
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(FamliyDetailActivity.this, "头像上传成功");
				// Shows the cropped bitmap that was just uploaded, drawn as a circle sized to the
				// view's measured height.
				photoImg.setImageBitmap(ImageUtil.createCircleImage(
						protraitBitmap,
						photoImg.getMeasuredHeight(), true));
			}
				break;
			case SAVE_PROFILE_INFO_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("头像上传失败");
				break;

			case USERPHOTO_OBATIAN_RESULT_SUCCESS: {
				// Decodes the stored bytes each time; the photo case draws it as a circle sized to
				// the view's measured width.
				Bitmap protraitB = BitmapFactory.decodeByteArray(
						patiPhoto.getPhoto(), 0, patiPhoto.getPhoto().length);
				photoImg.setImageBitmap(ImageUtil.createCircleImage(protraitB,
						photoImg.getMeasuredWidth(), true));
			}
				break;
			case USERPHOTO_OBATIAN_RESULT_FAILED: {
				// A failed fetch still shows whatever photo is held, which is null when the server
				// replied with nothing.
				if (patiPhoto != null) {
					Bitmap protraitB = BitmapFactory.decodeByteArray(
							patiPhoto.getPhoto(), 0,
							patiPhoto.getPhoto().length);
					photoImg.setImageBitmap(ImageUtil.createCircleImage(
							protraitB,
							photoImg.getMeasuredWidth(), true));
				}
			}
				break;

			case UPLOAD_NOMALIMG_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("图片上传失败");
				break;
			case UPLOAD_NOMALIMG_SUCCESS: {
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(FamliyDetailActivity.this, "图片上传成功");
			}
				break;
			default:
				break;
			}
		}
	};

	public void onBack(View v) {
		this.finish();
	}

	public void changePhoto(String str) {
		// Item 0 is the album and item 1 the camera; imageChooseItem dispatches on these indexes.
		CharSequence[] items = { this.getString(R.string.img_from_album),
				this.getString(R.string.img_from_camera) };
		imageChooseItem(str, items);
	}

	public void imageChooseItem(String title, CharSequence[] items) {
		new AlertDialog.Builder(this).setTitle(title)
				.setIcon(android.R.drawable.btn_star)
				.setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        // 相册
                        autoObtainStoragePermission();
                    } else if (which == 1) {
                        // 相机
                        autoObtainCameraPermission();
                    }
                }).create().show();
	}

	private void autoObtainCameraPermission() {
		// Taking a picture needs both camera and storage read permission, so they are requested
		// together when either is missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(this,
						Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.CAMERA)) {
				// The rationale case only shows a toast; the request is still made.
				ToastUtil.showShort(this, "您已经拒绝过一次");
			}
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.CAMERA,
					Manifest.permission.READ_EXTERNAL_STORAGE },
					CAMERA_PERMISSIONS_REQUEST_CODE);
		} else {// 有权限直接调用系统相机拍照
			if (hasSdcard()) {
				imageUri = Uri.fromFile(fileUri);

				// 通过FileProvider创建一个content类型的Uri
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					imageUri = FileProvider.getUriForFile(this,
							"com.selbetor.roundoctor.provider", fileUri);

				if (photOrInfo) {
					PhotoUtils.takePicture(this, imageUri,
							CODE_CAMERA_UPLOAD_REQUEST);
				} else {
					PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
				}

			} else {
				ToastUtil.showShort(FamliyDetailActivity.this, "设备没有SD卡！");
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case CAMERA_PERMISSIONS_REQUEST_CODE:
			// Only the first result, the camera permission, is checked before launching the same
			// camera path as autoObtainCameraPermission.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// 调用系统相机申请拍照权限回调
				if (hasSdcard()) {
					imageUri = Uri.fromFile(fileUri);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// 通过FileProvider创建一个content类型的Uri
						imageUri = FileProvider.getUriForFile(this,
								"com.selbetor.roundoctor.provider", fileUri);
					}

					if (photOrInfo) {
						PhotoUtils.takePicture(this, imageUri,
								CODE_CAMERA_UPLOAD_REQUEST);
					} else {
						PhotoUtils.takePicture(this, imageUri,
								CODE_CAMERA_REQUEST);
					}
				} else {
					ToastUtil.showShort(FamliyDetailActivity.this, "设备没有SD卡！");
				}

			} else {
				ToastUtil.showShort(this, "请允许打开相机！！");
			}

			break;
		case STORAGE_PERMISSIONS_REQUEST_CODE:
			// On grant the gallery opens with the code photOrInfo selects, so the flow goes on as
			// if permission had been held already.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (photOrInfo) {
					PhotoUtils.openPic(this, CODE_GALLERY_UPLOAD_REQUEST);
				} else {
					PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
				}
			} else {
				ToastUtil.showShort(this, "请允许访问SDCard！！");
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks, shots and crops are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CODE_GALLERY_REQUEST:
				if (hasSdcard()) {
					cropImageUri = Uri.fromFile(fileCropUri);
					// The picked URI is turned into a file path, then on N and later back into a
					// FileProvider content URI so the crop activity can read it.
					Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));

					// Crops at a 1:1 aspect to 240x240 into crop_photo.jpg; the result returns
					// with CODE_RESULT_REQUEST.
					PhotoUtils.cropImageUri(this,
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, "com.selbetor.roundoctor.provider", new File(newUri.getPath())) : newUri,
							cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y,
							CODE_RESULT_REQUEST);
				} else {
					ToastUtil.showShort(FamliyDetailActivity.this, "设备没有SD卡！");
				}

				break;

			case CODE_CAMERA_REQUEST:
				// The camera already wrote to imageUri, so the crop reads from there.
				cropImageUri = Uri.fromFile(fileCropUri);
				PhotoUtils.cropImageUri(this, this.imageUri, cropImageUri, 1, 1,
						OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
				break;

			case CODE_RESULT_REQUEST:
				// Reads the cropped file as a bitmap; uploadNewPhoto reports PROFILEINFO_FILE_NULL
				// if this comes back null.
				this.protraitBitmap = PhotoUtils.getBitmapFromUri(
						this.cropImageUri, this);
				this.uploadNewPhoto();
				break;

			default:
				break;
			}
		}
	}

	private void autoObtainStoragePermission() {
		// Only storage read permission is needed to pick from the gallery.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
					STORAGE_PERMISSIONS_REQUEST_CODE);
		} else {
			if (photOrInfo) {
				PhotoUtils.openPic(this, CODE_GALLERY_UPLOAD_REQUEST);
			} else {
				PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
			}
		}
	}

	public static boolean hasSdcard() {
		// True only for MEDIA_MOUNTED; a read-only or missing card reports another state and gives
		// false.
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	@SuppressLint("HandlerLeak")
	private void uploadNewPhoto() {
		// The dialog text changes to an upload message before it is shown; the handler dismisses
		// it.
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
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// JPEG at quality 30 keeps the upload small; the same bytes go into both the
					// create and the update request.
					protraitBitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);

					PatientPhoto responsePatiPhoto;
					// With no known record a new PatientPhoto keyed by the member's id card is
					// created; otherwise the held record gets the new bytes and is updated.
					if (patiPhoto == null) {
						patiPhoto = new PatientPhoto();
						patiPhoto.setIdCardNo(patient.getIdCardNo());
						patiPhoto.setPhoto(baos.toByteArray());
						responsePatiPhoto = uploadPatiPhoto(patiPhoto);
						// A failed create leaves no record, so the next upload creates again.
						if (responsePatiPhoto == null) {
							patiPhoto = null;
						}
					} else {
						patiPhoto.setPhoto(baos.toByteArray());
						responsePatiPhoto = updataPatiPhoto();
					}

					// The temporary shot and crop files are removed after the request, whichever
					// way it went, as long as no exception was thrown first.
					if (fileCropUri != null && fileCropUri.exists()) {
						fileCropUri.delete();
					}

					if (fileUri != null && fileUri.exists()) {
						fileUri.delete();
					}

					if (responsePatiPhoto == null) {
						handler.sendEmptyMessage(SAVE_PROFILE_INFO_FAILED);
					} else {
						// The cache is rewritten with the local record holding the new bytes, not
						// with the server's reply.
						CacheManager.deleteCache(FamliyDetailActivity.this, "reg_pati" + patient.getIdCardNo());
						CacheManager.saveObject(FamliyDetailActivity.this, patiPhoto, "reg_pati" + patient.getIdCardNo());
						handler.sendEmptyMessage(SAVE_PROFILE_INFO_SUCCESS);
					}
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(SAVE_PROFILE_INFO_FAILED);
				}
			}
		}.start();
	}

	/**
	 * Any failure, including the token refresh, is only logged and leaves patiPhoto as it was.
	 */
	private void getPatiPhoto() {
		try {
			AuthToken token = CommUtils.refreshToken();
			this.patiPhoto = NetWorkService
					.createByteLongApi(SelbeTorPatient.class, serverUrl).getPatientPhotoById(
							NetWorkService.bear + token.getAccess_token(),
							patient.getIdCardNo());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the server's created record, or null on any exception.
	 */
	private PatientPhoto uploadPatiPhoto(PatientPhoto ppt) {
		PatientPhoto pPhoto = null;
		try {
			AuthToken token = CommUtils.refreshToken();
			pPhoto = NetWorkService
					.createByteLongApi(SelbeTorPatient.class, serverUrl).createPatientPhoto(
							NetWorkService.bear + token.getAccess_token(), ppt);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pPhoto;
	}

	/**
	 * Sends the held patiPhoto, which the caller has already given the new bytes; returns null on
	 * failure.
	 */
	private PatientPhoto updataPatiPhoto() {
		PatientPhoto pPhoto = null;
		try {
			AuthToken token = CommUtils.refreshToken();
			pPhoto = NetWorkService
					.createByteLongApi(SelbeTorPatient.class, serverUrl).updataPatientPhoto(
							NetWorkService.bear + token.getAccess_token(),
							this.patiPhoto);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pPhoto;
	}

	/**
	 * Uploads patientUploadPhoto and returns the server's result, or null if the token refresh or
	 * the call throws.
	 */
	private ResultPassHelper uploadNomalImg() {
		ResultPassHelper reuslt = null;
		try {
			AuthToken token = CommUtils.refreshToken();
			reuslt = NetWorkService
					.createByteLongApi(
							SelbeTorPatientUploadPhoto.class, serverUrl)
					.createPhoto(
							NetWorkService.bear + token.getAccess_token(),
							patientUploadPhoto);
		} catch (Exception e) {
			return null;
		}
		return reuslt;
	}

}
