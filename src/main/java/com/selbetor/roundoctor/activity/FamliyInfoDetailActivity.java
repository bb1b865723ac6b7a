/*
 * Shows the signed-in user's profile (name, ID card number, phone), first from the local DAO and
 * then from the server, and lets the user replace the profile photo. Worker threads do all network
 * calls and report back by posting message codes to `handler`, which runs on the main thread,
 * dismisses the loading dialog and updates views. The photo flow runs through a chooser dialog, a
 * permission check, the gallery or camera, a 240×240 crop, then decode and upload. The upload
 * creates or updates the server photo record and caches it under "reg_regi" plus the ID card
 * number. `regiUser`, `regisUserPhoto` and `protraitBitmap` are shared between the main thread and
 * those workers.
 */
package com.selbetor.roundoctor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.RegisteredUserPhoto;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.interfaces.inter_register.SelbetorRegisterUserPhoto;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.RegexUtil;
import com.selbetor.model.util.StringUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.utils.CacheManager;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.ImageUtil;
import com.selbetor.roundoctor.utils.PhotoUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class FamliyInfoDetailActivity extends BaseActivity implements View.OnClickListener
{

	private TextView titleName;
	private EditText namET;
	private EditText idCardET;
	private EditText phonET;
	private EditText nickET;
	private ImageView photoIMG;
	private ImageView modifyIMG;
	private Button saveBtn;
	private Button deletBtn;
	private Spinner bloodTypeSpinner;
	/**
	 * Decoded from the cropped file in onActivityResult. The upload thread reads it, and so does
	 * the SAVE_PROFILE_INFO_SUCCESS case, which draws it.
	 */
	private Bitmap protraitBitmap;

	/**
	 * Starts as the local DAO record, which is what the offline path displays. It is replaced by
	 * the server copy in obtainUser and by the update response after a save.
	 */
	private RegisteredUser regiUser;
	/**
	 * Read from preferences in onCreate. It is the key for every server call and part of the photo
	 * cache key.
	 */
	private String idCardNo;
	private String name;
	private String phone;
	private int bloodType;
	private String nick;
	private LinearLayout nickLyt;
	private LinearLayout bloodTypeLyt;
	/**
	 * Message codes posted by worker threads. Each value is distinct so the switch in `handler`
	 * can pick its case.
	 */
	private final int UPDATA_SUCCESS = 100;
	private final int UPDATA_FAILED = 101;
	private final int OBTAIN_USER = 200;
	private final int PROFILEINFO_FILE_NULL = 22;
	private final int SAVE_PROFILE_INFO_SUCCESS = 23;
	private final int SAVE_PROFILE_INFO_FAILED = 24;
	private final int USERPHOTO_OBATIAN_RESULT_SUCCESS = 26;
	private final int USERPHOTO_OBATIAN_RESULT_FAILED = 27;
	/**
	 * Null means there is no photo record yet, which makes uploadNewPhoto create one instead of
	 * updating.
	 */
	private RegisteredUserPhoto regisUserPhoto;

	/**
	 * Request codes that tell apart callbacks in onActivityResult and onRequestPermissionsResult.
	 */
	private static final int CODE_GALLERY_REQUEST = 5000;
	private static final int CODE_CAMERA_REQUEST = 5001;
	private static final int CODE_RESULT_REQUEST = 5002;
	private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 5003;
	private static final int STORAGE_PERMISSIONS_REQUEST_CODE = 5004;
	/**
	 * The camera writes the full image here and the crop reads it. Both this file and the crop
	 * file are deleted after a successful upload.
	 */
	private File fileUri = new File(Environment.getExternalStorageDirectory().getPath() + "/photo.jpg");
	private File fileCropUri = new File(Environment.getExternalStorageDirectory().getPath() + "/crop_photo.jpg");
	private Uri imageUri;
	private Uri cropImageUri;
	/**
	 * Crop output size in pixels; it is passed with a 1:1 aspect ratio so the result is square.
	 */
	private static final int OUTPUT_X = 240;
	private static final int OUTPUT_Y = 240;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_famliy_detail);
		idCardNo = PreferUtils.getIntance().getIdCardNo();
		// Read before initView so the offline path in obtainUser has data to show.
		regiUser = RegisterUserDao.getInstance(idCardNo).getIdCardNo(idCardNo);
		// Views must be bound before obtainUser and getPhoto run, because both end up touching
		// them.
		initView();
		hideKeyboard();
		obtainUser();
		getPhoto();
	}

	private void initView()
	{
		titleName = (TextView)findViewById(R.id.title_name);
		namET = (EditText)findViewById(R.id.famliydetail_name);
		idCardET = (EditText)findViewById(R.id.famliydetail_idcardno);
		photoIMG = (ImageView)findViewById(R.id.famliydetail_photo);
		modifyIMG = (ImageView)findViewById(R.id.famliydetail_photo_modify);
		phonET = (EditText)findViewById(R.id.famliydetail_phone);
		nickET = (EditText)findViewById(R.id.famliydetail_nick);
		saveBtn = (Button)findViewById(R.id.famliydetail_save);
		deletBtn = (Button)findViewById(R.id.famliydetail_delete);
		bloodTypeSpinner = (Spinner)findViewById(R.id.famliydetail_bloodtype);
		nickLyt = (LinearLayout)findViewById(R.id.famliydetail_nicklyt);
		bloodTypeLyt = (LinearLayout)findViewById(R.id.famliydetail_bloodtypelyt);
		titleName.setText("用户");
		deletBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		modifyIMG.setOnClickListener(this);
		// Delete, nickname, blood type and save are all hidden, so the only edit this screen
		// offers is the photo.
		deletBtn.setVisibility(View.GONE);
		nickLyt.setVisibility(View.GONE);
		bloodTypeLyt.setVisibility(View.GONE);
		saveBtn.setVisibility(View.GONE);
	}

	public void onBack(View view)
	{
		finish();
	}

	private void obtainUser()
	{
		// Offline, the screen also hides photo editing and fills the fields at once from the local
		// record, without showing the loading dialog.
		if (!CommUtils.isNetWorkConnected(this))
		{
			saveBtn.setVisibility(View.GONE);
			modifyIMG.setVisibility(View.GONE);
			initData();
			return;
		}
		loaDialog.show();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				RegisteredUser users = null;
				try
				{
					AuthToken token = CommUtils.refreshToken();
					SelbeTorRegisteredUser userApi = NetWorkService.createApi(SelbeTorRegisteredUser.class,
							PreferUtils.getIntance().getServerUrl());
					// Any exception leaves `users` null, so the local record stays in place.
					users = userApi.getRegisteredUser(NetWorkService.bear + token.getAccess_token(), idCardNo);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				if (users != null)
				{
					regiUser = users;
					RounDoctorApplication.getInstance().setRegisterUser(regiUser);
				}
				// Sent whether or not the fetch worked, so the dialog shown above is always
				// dismissed.
				handler.sendEmptyMessage(OBTAIN_USER);
			}
		}).start();
	}

	private void initData()
	{
		// With no record, the fields stay empty. With one, identity fields are filled and disabled
		// so they cannot be edited here.
		if (regiUser != null)
		{
			phonET.setText("" + regiUser.getCellPhone());
			namET.setText("" + regiUser.getName());
			idCardET.setText("" + regiUser.getIdCardNo());
			idCardET.setEnabled(false);
			phonET.setEnabled(false);
			namET.setEnabled(false);
			nickET.setText(regiUser.getName());
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case UPDATA_SUCCESS:
					if (isFinishing())
					{
						return;
					}
					loaDialog.dismiss();
					finishDialog("更新成功！");
					break;
				case UPDATA_FAILED:
					if (isFinishing())
					{
						return;
					}
					loaDialog.dismiss();
					noticeDialog("由于网络等原因，修改失败");
					break;
				case OBTAIN_USER:
					if (isFinishing())
					{
						return;
					}
					loaDialog.dismiss();
					initData();
					break;
				case PROFILEINFO_FILE_NULL:
					if (isFinishing())
					{
						return;
					}
					loaDialog.dismiss();
					noticeDialog("没有得到图片");
					break;
				case SAVE_PROFILE_INFO_SUCCESS:
					if (isFinishing())
					{
						return;
					}
					loaDialog.dismiss();
					ToastUtil.showShort(FamliyInfoDetailActivity.this, "头像上传成功");
					photoIMG.setImageBitmap(ImageUtil.createCircleImage(protraitBitmap, photoIMG.getMeasuredHeight(), true));
					break;
				case SAVE_PROFILE_INFO_FAILED:
					if (isFinishing())
					{
						return;
					}
					loaDialog.dismiss();
					noticeDialog("头像上传失败");
					break;
				case USERPHOTO_OBATIAN_RESULT_SUCCESS:
					// getPhoto sends this code only after checking the record is non-null. The
					// bytes are decoded and drawn as a circle sized to the view's measured width.
					Bitmap photoBitmap = BitmapFactory.decodeByteArray(regisUserPhoto.getPhoto(), 0, regisUserPhoto.getPhoto().length);
					photoIMG.setImageBitmap(ImageUtil.createCircleImage(photoBitmap, photoIMG.getMeasuredWidth(), true));
					break;
				case USERPHOTO_OBATIAN_RESULT_FAILED:
					// Draws whatever record is held when the message is handled, if there is one.
					if (regisUserPhoto != null)
					{
						Bitmap cachedPhotoBitmap = BitmapFactory.decodeByteArray(regisUserPhoto.getPhoto(), 0, regisUserPhoto.getPhoto().length);
						photoIMG.setImageBitmap(ImageUtil.createCircleImage(cachedPhotoBitmap, photoIMG.getMeasuredWidth(), true));
					}
					break;
			}
		}
	};

	private void getPhoto()
	{
		// With no ID card number there is nothing to fetch, so the cached photo is not read
		// either.
		if (TextUtils.isEmpty(idCardNo))
			return;
		// Read synchronously, so a cached photo is in place before the network result arrives.
		regisUserPhoto = (RegisteredUserPhoto)CacheManager.readObject(this, "reg_regi" + idCardNo);
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Trace: if the fetch throws, the cached record is kept, re-saved, and reported as
				// success. If the server returns null, the field becomes null and FAILED is sent.
				getRegisPhoto();
				Message msg = new Message();
				if (regisUserPhoto != null)
				{
					CacheManager.saveObject(FamliyInfoDetailActivity.this, regisUserPhoto, "reg_regi" + idCardNo);
					msg.what = USERPHOTO_OBATIAN_RESULT_SUCCESS;
				} else
				{
					msg.what = USERPHOTO_OBATIAN_RESULT_FAILED;
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onClick(View view)
	{
		// Both buttons check the network before doing anything else.
		if (view == modifyIMG)
		{
			if (!CommUtils.isNetWorkConnected(FamliyInfoDetailActivity.this))
			{
				ToastUtil.showShort(FamliyInfoDetailActivity.this, "网络不可用");
				return;
			}
			changePhoto();
		}
		if (view == saveBtn)
		{
			if (!CommUtils.isNetWorkConnected(FamliyInfoDetailActivity.this))
			{
				ToastUtil.showShort(FamliyInfoDetailActivity.this, "网络不可用");
				return;
			}
			// Checks run in order: name empty, name format, phone empty, phone format. The first
			// failure shows a toast and stops the save.
			name = namET.getText().toString().trim();
			phone = phonET.getText().toString().trim();
			nick = nickET.getText().toString().trim();
			if (TextUtils.isEmpty(name))
			{
				ToastUtil.showShort(FamliyInfoDetailActivity.this, "姓名不能为空");
				return;
			}
			if (!StringUtil.verifyName(name))
			{
				ToastUtil.showShort(FamliyInfoDetailActivity.this, "姓名应该是汉字或者英文字母");
				return;
			}
			if (TextUtils.isEmpty(phone))
			{
				ToastUtil.showShort(FamliyInfoDetailActivity.this, "手机号不能为空");
				return;
			}
			if (!RegexUtil.phone(phone))
			{
				ToastUtil.showShort(FamliyInfoDetailActivity.this, "手机号码有误");
				return;
			}

			// The edits go onto the held record before the request, so they stay on it even if
			// UPDATA_FAILED follows.
			regiUser.setCellPhone(phone);
			regiUser.setName(name);
			loaDialog.show();
			new Thread(new Runnable()
			{
				// Starts null, so an exception in the request leads straight to UPDATA_FAILED.
				RegisteredUser resultJregisterUser;
				@Override
				public void run()
				{
					try
					{
						AuthToken token = CommUtils.refreshToken();
						SelbeTorRegisteredUser userApi = NetWorkService.createApi(SelbeTorRegisteredUser.class,
								PreferUtils.getIntance().getServerUrl());
						resultJregisterUser = userApi.updateRegisteredUser(NetWorkService.bear + token.getAccess_token(), regiUser, true, null);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					if (resultJregisterUser != null)
					{
						regiUser = resultJregisterUser;
						RounDoctorApplication.getInstance().setRegisterUser(regiUser);
						handler.sendEmptyMessage(UPDATA_SUCCESS);
						return;
					}
					handler.sendEmptyMessage(UPDATA_FAILED);
				}
			}).start();
		}
	}


	public void changePhoto()
	{
		// Array order matters: index 0 opens the album and index 1 the camera, as imageChooseItem
		// maps them.
		imageChooseItem(new CharSequence[]{getString(R.string.img_from_album), getString(R.string.img_from_camera)});
	}

	public void imageChooseItem(CharSequence[] items)
	{
		new AlertDialog.Builder(this).setTitle("上传头像").setIcon(android.R.drawable.btn_star).setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				if (item == 0)
				{
					autoObtainStoragePermission();
				} else if (item == 1)
				{
					autoObtainCameraPermission();
				}
			}
		}).create().show();
	}
	private void autoObtainCameraPermission()
	{
		// Both camera and read-storage must already be granted. Otherwise both are requested
		// together.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			if (hasSdcard())
			{
				imageUri = Uri.fromFile(fileUri);
				//通过FileProvider创建一个content类型的Uri
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{//7.0及以上
					imageUri = FileProvider.getUriForFile(this, "com.selbetor.roundoctor.provider", fileUri);
				}
				PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
			} else
			{
				ToastUtil.showShort(this, "设备没有SD卡！");
			}
		} else
		{
			// The rationale check only adds a toast; the request below is made either way.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
			{
				ToastUtil.showShort(this, "您已经拒绝过一次");
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,
					Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_PERMISSIONS_REQUEST_CODE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode)
		{
			case CAMERA_PERMISSIONS_REQUEST_CODE:
				// Only the first result, the camera permission, decides whether the camera opens.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					if (hasSdcard())
					{
						imageUri = Uri.fromFile(fileUri);
						//通过FileProvider创建一个content类型的Uri
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{//7.0及以上
							imageUri = FileProvider.getUriForFile(this, "com.selbetor.roundoctor.provider", fileUri);
						}
						PhotoUtils.takePicture(this, imageUri, CODE_CAMERA_REQUEST);
					} else
					{
						ToastUtil.showShort(this, "设备没有SD卡！");
					}
				} else
				{
					ToastUtil.showShort(this, "请允许打开相机！！");
				}
				break;
			case STORAGE_PERMISSIONS_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
				else
					ToastUtil.showShort(this, "请允许打操作SDCard！！");
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored, which leaves the current photo as it is.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case CODE_GALLERY_REQUEST:
					if (hasSdcard())
					{
						cropImageUri = Uri.fromFile(fileCropUri);
						// The picked content Uri is resolved to a file path. On 7.0 and later that
						// path is wrapped again in a FileProvider Uri before being handed to the
						// crop activity.
						Uri newUri = Uri.parse(PhotoUtils.getPath(this, data.getData()));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						{
							newUri = FileProvider.getUriForFile(this, "com.selbetor.roundoctor.provider", new File(newUri.getPath()));
						}
						PhotoUtils.cropImageUri(this, newUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
					} else
					{
						ToastUtil.showShort(this, "设备没有SD卡！");
					}
					break;
				case CODE_CAMERA_REQUEST:
					cropImageUri = Uri.fromFile(fileCropUri);
					// Uses the `imageUri` field set just before the camera launch. Both sources
					// crop into `fileCropUri`, which the result case then reads.
					PhotoUtils.cropImageUri(this, imageUri, cropImageUri, 1, 1, OUTPUT_X, OUTPUT_Y, CODE_RESULT_REQUEST);
					break;
				case CODE_RESULT_REQUEST:
					protraitBitmap = PhotoUtils.getBitmapFromUri(cropImageUri, this);
					uploadNewPhoto();
					break;
			}
		}
	}

	private void autoObtainStoragePermission()
	{
		// Without read-storage permission the request is made first, and the gallery opens later
		// from onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSIONS_REQUEST_CODE);
		} else
		{
			PhotoUtils.openPic(this, CODE_GALLERY_REQUEST);
		}
	}

	/**
	 * 检查SD卡是否已挂载
	 */
	public static boolean hasSdcard()
	{
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts. A read-only mount returns false.
		if (state.equals(Environment.MEDIA_MOUNTED))
		{
			return true;
		} else
		{
			return false;
		}
	}

	@SuppressLint("HandlerLeak")
	private void uploadNewPhoto()
	{
		// The loading text is changed before showing, so the same dialog can serve the profile
		// fetch and the upload.
		if (loaDialog != null)
		{
			loaDialog.setLoadText("正在上传头像···");
			loaDialog.show();
		}
		// 压缩并上传头像
		new Thread()
		{
			@Override
			public void run()
			{
				// A crop that failed to decode is reported as PROFILEINFO_FILE_NULL before any
				// network work.
				if (protraitBitmap == null)
				{
					handler.sendEmptyMessage(PROFILEINFO_FILE_NULL);
					return;
				}
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// PNG is lossless, so Android ignores the quality value of 30 here.
					protraitBitmap.compress(Bitmap.CompressFormat.PNG, 30, baos);
					RegisteredUserPhoto returnPhoto;
					// With no record, a new one is built from the ID card number and created on
					// the server. Otherwise the held record gets the new bytes and is sent as an
					// update.
					if (regisUserPhoto == null)
					{
						regisUserPhoto = new RegisteredUserPhoto();
						regisUserPhoto.setIdCardNo(idCardNo);
						regisUserPhoto.setPhoto(baos.toByteArray());
						returnPhoto = createRegisPhoto(regisUserPhoto);
						// A failed create leaves no record, so the next upload creates again.
						if (returnPhoto == null)
						{
							regisUserPhoto = null;
						}
					} else
					{
						regisUserPhoto.setPhoto(baos.toByteArray());
						returnPhoto = updataRegisPhoto();
					}
					if (returnPhoto == null)
					{
						handler.sendEmptyMessage(SAVE_PROFILE_INFO_FAILED);
						return;
					}
					// Deleting then saving replaces the cached record with the one holding the new
					// bytes, so the next getPhoto shows them before the network answers.
					CacheManager.deleteCache(FamliyInfoDetailActivity.this, "reg_regi" + idCardNo);
					CacheManager.saveObject(FamliyInfoDetailActivity.this, regisUserPhoto, "reg_regi" + idCardNo);
					handler.sendEmptyMessage(SAVE_PROFILE_INFO_SUCCESS);
					if (fileUri != null)
						fileUri.delete();
					if (fileCropUri != null)
						fileCropUri.delete();
				} catch (Exception e)
				{
					e.printStackTrace();
					handler.sendEmptyMessage(SAVE_PROFILE_INFO_FAILED);
				}
			}
		}.start();
	}
	/**
	 * Runs on a worker thread. On an exception the field keeps its previous value; a null response
	 * sets it to null.
	 */
	private void getRegisPhoto()
	{
		try
		{
			AuthToken token = CommUtils.refreshToken();
			SelbetorRegisterUserPhoto photoApi = NetWorkService.createByteLongApi(SelbetorRegisterUserPhoto.class, PreferUtils.getIntance().getServerUrl());
			regisUserPhoto = photoApi.getRegisteredUserPhotoById(NetWorkService.bear + token.getAccess_token(), idCardNo);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns the server response, or null on any exception. Callers use the result only as a
	 * success flag and keep caching their own record.
	 */
	private RegisteredUserPhoto createRegisPhoto(RegisteredUserPhoto photo)
	{
		RegisteredUserPhoto regisUserPhotoS;
		try
		{
			AuthToken token = CommUtils.refreshToken();
			SelbetorRegisterUserPhoto photoApi = NetWorkService.createByteLongApi(SelbetorRegisterUserPhoto.class, PreferUtils.getIntance().getServerUrl());
			regisUserPhotoS = photoApi.createRegisteredUserPhoto(NetWorkService.bear + token.getAccess_token(), photo);
		} catch (Exception e)
		{
			e.printStackTrace();
			regisUserPhotoS = null;
		}
		return regisUserPhotoS;
	}
	/**
	 * Sends the `regisUserPhoto` field rather than a parameter, so the caller must set the new
	 * bytes on it first.
	 */
	private RegisteredUserPhoto updataRegisPhoto()
	{
		RegisteredUserPhoto response;
		try
		{
			AuthToken token = CommUtils.refreshToken();
			SelbetorRegisterUserPhoto photoApi = NetWorkService.createByteLongApi(SelbetorRegisterUserPhoto.class, PreferUtils.getIntance().getServerUrl());
			response = photoApi.updateRegisteredUserPhoto(NetWorkService.bear + token.getAccess_token(), regisUserPhoto);
		} catch (Exception e)
		{
			e.printStackTrace();
			response = null;
		}
		return response;
	}
}
