/*
 * Builds the home screen: a banner carousel that turns every three seconds, a unread-message
 * badge, a gift popup, a family-member picker, and entry points to the ECG test, video doctor,
 * share, family group and message screens. Network work is started through ExecutorThreadUtils,
 * which holds the same handler; results come back as message codes that handleMessage dispatches
 * to toasts, dialogs and screen changes. The onStart and onStop methods form a pair: onStart sets
 * isOnStart, registers with BaseNotifyObserver and starts the scroll executor, and onStop undoes
 * all three. Most handler branches check isOnStart so that no dialog or popup opens while the
 * screen is stopped.
 */
package com.selbetor.roundoctor.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmenix.android.sdk.HHDoctor;
import com.galmenix.android.sdk.listener.HHLoginListener;
import com.selbetor.model.domain.model.AppNotificationMessage;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.activity.ECGBindActivity;
import com.selbetor.roundoctor.activity.ECGReadyActivity;
import com.selbetor.roundoctor.activity.ECGTestActivity;
import com.selbetor.roundoctor.activity.FamliyGroupActivity;
import com.selbetor.roundoctor.activity.LoginActivity;
import com.selbetor.roundoctor.activity.MessageListActivity;
import com.selbetor.roundoctor.activity.MyViDocPackActivity;
import com.selbetor.roundoctor.activity.ShareActivity;
import com.selbetor.roundoctor.activity.ViDocBuyActivity;
import com.selbetor.roundoctor.adapter.CardPagerAdapter;
import com.selbetor.roundoctor.adapter.PageTransFormer;
import com.selbetor.roundoctor.adapter.PatientAdapter;
import com.selbetor.roundoctor.dao.AppNotificationMessageDao;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.domain.CardItem;
import com.selbetor.roundoctor.ecgbtutil.ExecutorThreadUtils;
import com.selbetor.roundoctor.galmenix.CallSelectorAct;
import com.selbetor.roundoctor.service.BaseNotifyObserver;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;
import com.selbetor.roundoctor.view.CirclePageIndicator;
import com.selbetor.roundoctor.view.LoadingDialog;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HomeFragment extends Fragment implements View.OnClickListener, Observer {

	/**
	 * MESSAGE_COUNT and VIEWPAGER_FLASH are posted from inside this class. The other codes are
	 * only handled here, so their values must match whatever posts them to handler, such as the
	 * ExecutorThreadUtils built with it in onCreate.
	 */
	private final int MESSAGE_COUNT = 100;
	private final int VIEWPAGER_FLASH = 200;
	private final int CHECK_VIDEODOCTOR_SUCCESS = 6000;
	private final int CHECK_VIDEODOCTOR_FAILED = 6004;
	private final int OBTAIN_GIFT_HHCARD_SUCCESS = 1900;
	private final int OBTAIN_GIFT_HHCARD_FAILED = 1901;
	private final int RECEIVE_PACKAGE_FAILED = 207;
	private final int RECEIVE_PACKAGE_SUCCESS = 206;
	private final int APPLY_PACKAGE_FAILED = 205;
	private final int APPLY_PACKAGE_SUCCESS = 204;
	private final int REFRESH_AUTHERROR = 14;
	/**
	 * Request code for the system Bluetooth-enable screen, matched again in onActivityResult.
	 */
	private final int REQUEST_CODE_BLUETOOTH_ON = 1313;

	private RelativeLayout viDocBtn;
	private LoadingDialog loaDialog;
	private TextView msgCounTV, packCounTV;
	private RegisteredUser registeredUser;
	private LinearLayout ecgTestLyt, shareLyt;
	private BluetoothAdapter mBtAdapter;
	private String idCardNo, uuid;
	private ImageView groupIMG;
	private ExecutorThreadUtils excuThreadUtils;
	private RelativeLayout msgLayout;
	private TextView titleName;
	private RelativeLayout switchNameLyt;

	private PopupWindow pop;
	private PatientAdapter patientAdapter;
	private ListView patientListView;
	private View view, giftView;
	private DisplayMetrics dm;
	private PopupWindow popGift;
	private Button seeBtn, ignoreBtn;
	/**
	 * Refreshed on every MESSAGE_COUNT; a value above zero brings up popGift.
	 */
	private int unReadGiftMsgCount = 0;

	private ViewPager viewPager;
	/**
	 * Written by ScrollTask on the executor thread and by onPageSelected on the main thread. A
	 * manual swipe therefore resets the position the auto-scroll continues from.
	 */
	private int currentItem = 0;
	private CardPagerAdapter mCardAdapter;
	private ScheduledExecutorService scheduledExecutorService;
	private CirclePageIndicator circlePageIndicator;
	private PageTransFormer pageTransFormer;
	private Bitmap banner1;
	private Bitmap banner2;
	private Bitmap banner3;

	/**
	 * True only between onStart and onStop. Handler branches return early when it is false, so
	 * replies that arrive late do not open dialogs or popups over a stopped screen.
	 */
	private boolean isOnStart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loaDialog = new LoadingDialog(getActivity());
		// handler is a field initializer, so it already exists when the fragment is constructed
		// and can be passed here.
		excuThreadUtils = new ExecutorThreadUtils(handler);
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Full display size of the activity, used to size the gift popup and the patient popup.
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read again in onStart, so a change made on another screen is picked up when this one
		// returns.
		idCardNo = PreferUtils.getIntance().getIdCardNo();

		viewPager = (ViewPager) getView().findViewById(R.id.fraghome_advert_vp);
		ecgTestLyt = (LinearLayout) getView().findViewById(R.id.fraghome_testecg);
		shareLyt = (LinearLayout) getView().findViewById(R.id.fraghome_share);
		viDocBtn = (RelativeLayout) getView().findViewById(R.id.fraghome_videodoc);
		msgCounTV = (TextView) getView().findViewById(R.id.fraghome_msg_unread_num);
		groupIMG = (ImageView) getView().findViewById(R.id.fraghome_famliy_group);
		msgLayout = (RelativeLayout) getView().findViewById(R.id.fraghome_msg_layout);
		titleName = (TextView) getView().findViewById(R.id.fraghome_title_name);
		switchNameLyt = (RelativeLayout) getView().findViewById(R.id.fraghome_titlname_layout);
		circlePageIndicator = (CirclePageIndicator) getView().findViewById(R.id.fraghome_indicator);

		mCardAdapter = new CardPagerAdapter(getActivity());
		banner1 = BitmapFactory.decodeResource(getResources(), R.drawable.banner_i);
		banner2 = BitmapFactory.decodeResource(getResources(), R.drawable.banner_ii);
		banner3 = BitmapFactory.decodeResource(getResources(), R.drawable.banner_iii);
		mCardAdapter.addCardItem(new CardItem("如何查看心电检测仪1", banner1));
		mCardAdapter.addCardItem(new CardItem("如何查看心电检测仪2", banner2));
		mCardAdapter.addCardItem(new CardItem("如何查看心电检测仪2", banner3));

		pageTransFormer = new PageTransFormer(viewPager, mCardAdapter);
		pageTransFormer.enableScaling(true);
		viewPager.setAdapter(mCardAdapter);
		viewPager.setPageTransformer(true, pageTransFormer);
		// A limit of 3 keeps all three banner pages alive, so the scale transformer always has
		// neighbours to draw.
		viewPager.setOffscreenPageLimit(3);
		// Taller screens (1920 px or more) get an 80 px gap between cards; all others get 50 px.
		if (getResources().getDisplayMetrics().heightPixels >= 1920) {
			viewPager.setPageMargin(80);
		} else {
			viewPager.setPageMargin(50);
		}
		circlePageIndicator.setViewPager(viewPager);
		viewPager.setCurrentItem(currentItem);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentItem = position;
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Must run before onStart, which sets seeBtn's text, and before any MESSAGE_COUNT reaches
		// the handler, which uses popGift.
		initGiftPopuWindow();

		shareLyt.setOnClickListener(this);
		ecgTestLyt.setOnClickListener(this);
		viDocBtn.setOnClickListener(this);
		msgLayout.setOnClickListener(this);
		groupIMG.setOnClickListener(this);
		switchNameLyt.setOnClickListener(this);

		// Prefers the user cached in the application and falls back to the database lookup by id
		// card number.
		registeredUser = RounDoctorApplication.getInstance().getRegisterUser();
		if (registeredUser == null) {
			registeredUser = RegisterUserDao.getInstance(idCardNo).getIdCardNo(idCardNo);
		}

		// The flag is cleared before the request is sent, so the gift request runs at most once
		// per id card, even if it fails.
		if (PreferUtils.getIntance().isFirstRegister(idCardNo)) {
			loaDialog.show();
			PreferUtils.getIntance().setFirstRegister(idCardNo, false);
			excuThreadUtils.obtainGift(registeredUser.getCellPhone());
		}
	}

	private void initGiftPopuWindow() {
		giftView = getLayoutInflater().inflate(R.layout.pop_gift, null);
		// Integer division runs first. On a 1080x1920 display the popup is 1080/3*2 = 720 px wide
		// and 1920/3 = 640 px high.
		popGift = new PopupWindow(giftView, dm.widthPixels / 3 * 2, dm.heightPixels / 3);
		popGift.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00F8F8F8")));

		packCounTV = (TextView) giftView.findViewById(R.id.pop_gift_count);
		seeBtn = (Button) giftView.findViewById(R.id.pop_gift_seebtn);
		ignoreBtn = (Button) giftView.findViewById(R.id.pop_gift_noseebtn);
		// Showing the popup dims the window to 0.4; any way of dismissing it restores full
		// opacity.
		popGift.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});

		seeBtn.setOnClickListener(this);
		ignoreBtn.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		isOnStart = true;

		idCardNo = PreferUtils.getIntance().getIdCardNo();
		// An empty uuid means no video-doctor account. The gift button then reads "claim and use",
		// and tapping the video-doctor entry opens the purchase screen.
		uuid = PreferUtils.getIntance().getHHUUid(idCardNo);
		String patidByIDNo = PreferUtils.getIntance().getSelectedPatid(idCardNo);
		Patient patientByPatid = PatientDao.getInstance(idCardNo).getPatientByPatid(patidByIDNo);
		if (patientByPatid != null) {
			if (TextUtils.isEmpty(patientByPatid.getNickName())) {
				titleName.setText(patientByPatid.getName());
			} else {
				titleName.setText(patientByPatid.getNickName());
			}
		}

		if (TextUtils.isEmpty(uuid)) {
			seeBtn.setText("领取并使用");
		}

		// First badge and gift-popup refresh, half a second after the screen starts.
		handler.sendEmptyMessageDelayed(MESSAGE_COUNT, 500);

		BaseNotifyObserver.getInstance().addObserver(this);

		// A new executor is needed on each start because onStop shuts the previous one down for
		// good. The first page turn comes after 1 s, then one every 3 s.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3, TimeUnit.SECONDS);
	}

	@Override
	public void onStop() {
		super.onStop();
		isOnStart = false;

		// Stops further ticks. A VIEWPAGER_FLASH that is already queued is still delivered and
		// only moves the pager.
		scheduledExecutorService.shutdown();
		BaseNotifyObserver.getInstance().deleteObserver(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// RESULT_OK continues along the same path as when Bluetooth was already on. A cancel only
		// shows a toast.
		if (requestCode == REQUEST_CODE_BLUETOOTH_ON) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					ecgTestNext();
					break;
				case Activity.RESULT_CANCELED:
					ToastUtil.showShort(getActivity(), "测量心电需要开启蓝牙");
					break;
				default:
					break;
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			if (msg.what == MESSAGE_COUNT) {
				if (!isOnStart) {
					return;
				}

				// Badge rule: 0 or less hides it, 1 to 9 shows the digit, 10 and above shows "9+".
				// For example, 12 unread displays "9+".
				int unReadGiftMsg = AppNotificationMessageDao.getAppInstance(idCardNo).getUnreadMsgCount();
				if (unReadGiftMsg <= 0) {
					msgCounTV.setVisibility(View.GONE);
				} else {
					msgCounTV.setVisibility(View.VISIBLE);
				}

				if (unReadGiftMsg < 10) {
					msgCounTV.setText(unReadGiftMsg + "");
				} else {
					msgCounTV.setText("9+");
				}

				// Any pending gift messages open the popup with their count, unless it is already
				// showing.
				unReadGiftMsgCount = AppNotificationMessageDao.getAppInstance(idCardNo).getGiftMsgCount();
				if (unReadGiftMsgCount > 0) {
					packCounTV.setText(String.valueOf(unReadGiftMsgCount));
					if (!popGift.isShowing() && isOnStart) {
						popGift.setFocusable(true);
						popGift.setOutsideTouchable(true);
						popGift.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
						backgroundAlpha(0.4f);
					}
				}
			}
			// Applies on the main thread the index that ScrollTask computed in the background.
			if (msg.what == VIEWPAGER_FLASH) {
				viewPager.setCurrentItem(currentItem);
			}
			if (msg.what == CHECK_VIDEODOCTOR_FAILED) {
				// For this code, obj is the error text to toast.
				String exceptionMsg = (String) msg.obj;
				dismissLoading();
				if (isOnStart) {
					ToastUtil.showShort(getActivity(), exceptionMsg);
				}
			}
			if (msg.what == CHECK_VIDEODOCTOR_SUCCESS) {
				// obj is an Integer count. Below 0 offers renewal only. From 0 to 29 shows the
				// renewal notice, whose "later" button still logs in. At 30 or more it logs in
				// straight away. For example, 15 opens payNoticeDialog.
				int countArr = (int) msg.obj;
				dismissLoading();
				if (!isOnStart) {
					return;
				}
				if (countArr < 0) {
					skipClassDialog("您的视频医生服务已过期，是否续费？", getActivity());
				} else if (countArr < 30) {
					payNoticeDialog("您的视频医生服务即将过期，是否立即续费？", getActivity());
				} else {
					loginHH();
				}
			}
			// A failed gift request only closes the loading dialog; nothing is shown to the user.
			if (msg.what == OBTAIN_GIFT_HHCARD_FAILED) {
				dismissLoading();
				if (!isOnStart) {
					return;
				}
			}
			if (msg.what == OBTAIN_GIFT_HHCARD_SUCCESS) {
				dismissLoading();
				if (!isOnStart) {
					return;
				}
				// A count of 0 or less shows nothing. Otherwise ignoreBtn is hidden, and because
				// nothing makes it visible again it stays hidden for this fragment instance.
				int giftCount = (int) msg.obj;
				if (giftCount <= 0) {
					return;
				}
				ignoreBtn.setVisibility(View.GONE);
				packCounTV.setText(String.valueOf(giftCount));
				if (!popGift.isShowing() && isOnStart) {
					popGift.setFocusable(true);
					popGift.setOutsideTouchable(true);
					popGift.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					backgroundAlpha(0.4f);
				}
			}
			// A token error sends the user to the login screen and finishes the host activity, so
			// the home screen cannot be reached with the old session.
			if (msg.what == REFRESH_AUTHERROR) {
				if (!isOnStart) {
					return;
				}
				ToastUtil.showShort(getActivity(), "手机号码/身份证号码或者密码错误，请您重新登录");
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().finish();
			}

			if (msg.what == RECEIVE_PACKAGE_FAILED) {
				dismissLoading();
				if (!isOnStart) {
					return;
				}
				noticePackDialog("由于网络等原因，接收套餐失败！请前往我的视频套餐里接收");
			}
			// obj is the package name shown in the dialog. Afterwards the badge is recomputed with
			// the same rule as MESSAGE_COUNT, because receiving a package changes the unread
			// count.
			if (msg.what == RECEIVE_PACKAGE_SUCCESS) {
				dismissLoading();
				if (!isOnStart) {
					return;
				}
				String packageName = (String) msg.obj;
				noticePackDialog(packageName);

				int unReadGiftMsg = AppNotificationMessageDao.getAppInstance(idCardNo).getUnreadMsgCount();
				if (unReadGiftMsg <= 0) {
					msgCounTV.setVisibility(View.GONE);
				} else {
					msgCounTV.setVisibility(View.VISIBLE);
				}

				if (unReadGiftMsg < 10) {
					msgCounTV.setText(unReadGiftMsg + "");
				} else {
					msgCounTV.setText("9+");
				}
			}
			if (msg.what == APPLY_PACKAGE_FAILED) {
				dismissLoading();
				if (!isOnStart) {
					return;
				}
				String failedMsg = (String) msg.obj;
				noticePackDialog(failedMsg);
			}
			if (msg.what == APPLY_PACKAGE_SUCCESS) {
				dismissLoading();
				if (!isOnStart) {
					return;
				}
				noticeDialog("接收套餐并且使用该套餐成功！");
			}
		}
	};

	// The loading dialog cannot be cancelled, so the replies close it also while the screen is
	// stopped; a destroyed fragment's dialog went with its window.
	private void dismissLoading() {
		if (isAdded()) {
			loaDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		// Each branch compares the clicked view by identity against the stored views.
		if (v == viDocBtn) {
			if (!CommUtils.isNetWorkConnected(getActivity())) {
				ToastUtil.showShort(getActivity(), "网络不可用");
				return;
			}

			if (TextUtils.isEmpty(uuid)) {
				Intent intent = new Intent(getActivity(), ViDocBuyActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
			} else {
				// Made non-cancelable, so the dialog stays until a CHECK_VIDEODOCTOR reply closes
				// it.
				loaDialog.show();
				loaDialog.setCancelable(false);

				excuThreadUtils.checkVideoDoctor();
			}
		}
		if (v == ecgTestLyt) {

			if (!CommUtils.isNetWorkConnected(getActivity())) {
				ToastUtil.showShort(getActivity(), "网络不可用，请您检查网络环境");
				return;
			}

			// Checks run in this order: network, a selected family member, Bluetooth hardware, and
			// then whether Bluetooth is on. The first failure stops with a toast.
			String currentPatid = PreferUtils.getIntance().getSelectedPatid(idCardNo);
			if (TextUtils.isEmpty(currentPatid)) {
				ToastUtil.showShort(getActivity(), "请您选择家庭成员");
				return;
			}

			if (mBtAdapter == null) {
				ToastUtil.showShort(getActivity(), "该设备不支持蓝牙");
				return;
			}

			if (!mBtAdapter.isEnabled()) {
				// The user's answer comes back through onActivityResult with
				// REQUEST_CODE_BLUETOOTH_ON.
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);// 请求打开BT
				// 请求码(用于返回调用时识别)
				startActivityForResult(enableIntent, REQUEST_CODE_BLUETOOTH_ON);
			} else {
				ecgTestNext();
			}

		}
		if (v == shareLyt) {
			startActivity(new Intent(getActivity(), ShareActivity.class));
		}
		if (v == groupIMG) {
			startActivity(new Intent(getActivity(), FamliyGroupActivity.class));
		}
		if (v == msgLayout) {
			startActivity(new Intent(getActivity(), MessageListActivity.class));
		}
		if (v == switchNameLyt) {
			initPatientAddPopuwindow();
		}

		if (v == seeBtn) {
			// Both gift buttons call updateGiftMsg. The see button also closes the popup and
			// starts receivePackage behind the loading dialog.
			popGift.dismiss();
			AppNotificationMessageDao.getAppInstance(idCardNo).updateGiftMsg();
			loaDialog.show();
			excuThreadUtils.receivePackage();
		}
		if (v == ignoreBtn) {
			AppNotificationMessageDao.getAppInstance(idCardNo).updateGiftMsg();
			if (popGift.isShowing()) {
				popGift.dismiss();
			}
		}
	}

	/**
	 * uuid is parsed as a long account id. On success loginForward closes the dialog and opens
	 * CallSelectorAct; on error the dialog closes and the message is toasted.
	 */
	private void loginHH() {
		loaDialog.show();
		HHDoctor.login(getActivity(), Long.valueOf(uuid), new HHLoginListener() {
			@Override
			public void onError(String errorMsg) {
				loaDialog.dismiss();
				ToastUtil.showShort(getActivity(), errorMsg);

			}

			@Override
			public void onSuccess() {
				loginForward();
			}
		});
	}

	/**
	 * With no bound serial number the bind screen opens, whatever the intro flag says. With a
	 * serial, a true isPlayVideo flag leads to the ready screen and a false one straight to the
	 * test screen.
	 */
	private void ecgTestNext() {

		boolean isPlayIntro = PreferUtils.getIntance().isPlayVideo(idCardNo);
		String serialNum = PreferUtils.getIntance().getSerialNo(idCardNo);
		if (isPlayIntro) {
			if (TextUtils.isEmpty(serialNum)) {
				startActivity(new Intent(getActivity(), ECGBindActivity.class));
			} else {
				startActivity(new Intent(getActivity(), ECGReadyActivity.class));
			}
		} else {
			if (TextUtils.isEmpty(serialNum)) {
				startActivity(new Intent(getActivity(), ECGBindActivity.class));
			} else {
				startActivity(new Intent(getActivity(), ECGTestActivity.class));
			}
		}
	}

	private void loginForward() {
		loaDialog.dismiss();
		startActivity(new Intent(getActivity(), CallSelectorAct.class));
	}

	private void initPatientAddPopuwindow() {

		// The member list is reloaded from the database on each tap, so the popup is rebuilt every
		// time and shows members added since the last tap.
		List<Patient> patientList = PatientDao.getInstance(idCardNo).getAllPatis();
		if (patientList == null || patientList.isEmpty()) {
			ToastUtil.showShort(getActivity(), "您还没有添加过家庭成员");
			return;
		}

		view = getLayoutInflater().inflate(R.layout.pop_patient, null);
		int popHeight = dm.heightPixels / 4;
		// As wide as the title area it drops from, and a quarter of the screen height (480 px on a
		// 1920 px display).
		pop = new PopupWindow(view, switchNameLyt.getWidth(), popHeight);
		patientListView = (ListView) view.findViewById(R.id.pop_lv);
		patientAdapter = new PatientAdapter(getActivity());
		pop.setFocusable(true);
		pop.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00F8F8F8")));

		patientListView.setAdapter(patientAdapter);
		patientAdapter.setNameList(patientList);
		patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Patient patient = (Patient) adapterView.getItemAtPosition(i);
				if (TextUtils.isEmpty(patient.getNickName())) {
					titleName.setText(patient.getName());
				} else {
					titleName.setText(patient.getNickName());
				}
				// Stores the member's id card number as the selected patid. onStart reads it back
				// through getPatientByPatid to restore the title, and the ECG check requires it.
				PreferUtils.getIntance().setSelectedPatid(idCardNo, patient.getIdCardNo());
				pop.dismiss();
			}
		});

		// Anchored 6 px below the title area.
		pop.showAsDropDown(switchNameLyt, 0, 6);
	}

	@Override
	public void update(Observable o, Object arg) {
		// May run on whichever thread notifies the observer, so it only posts messages and leaves
		// the UI work to handler. A new notification refreshes the badge after 200 ms.
		if (arg instanceof AppNotificationMessage) {
			handler.sendEmptyMessageDelayed(MESSAGE_COUNT, 200);
		}
		if (arg instanceof ResultPassHelper) {
			ResultPassHelper helper = (ResultPassHelper) arg;
			// Only this exact value triggers the forced re-login; any other helper value is
			// ignored.
			if (helper.getValue().equals("oauth_token_error")) {
				handler.sendEmptyMessage(REFRESH_AUTHERROR);
			}
		}
	}

	/**
	 * Changes the alpha of the whole activity window. It returns quietly when the fragment is
	 * detached or the window is gone, which can happen when the popup dismiss callback fires late.
	 */
	public void backgroundAlpha(float bgAlpha) {
		if (getActivity() == null) {
			return;
		}
		if (getActivity().getWindow() == null) {
			return;
		}

		WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		getActivity().getWindow().setAttributes(lp);
	}

	/**
	 * Runs on the scheduled executor thread and never touches the pager directly: it advances the
	 * index and posts VIEWPAGER_FLASH. With 3 cards the index goes 0, 1, 2 and then wraps back to
	 * 0.
	 */
	private class ScrollTask implements Runnable {
		@Override
		public void run() {
			synchronized (viewPager) {
				currentItem = (currentItem + 1) % mCardAdapter.getCount();
				handler.obtainMessage(VIEWPAGER_FLASH).sendToTarget();
			}
		}
	}

	/**
	 * Confirming opens the package choice with type 1. The dialog can only be closed through its
	 * buttons.
	 */
	protected void skipClassDialog(String msg, final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("友情提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", (dialog, which) -> {
            Intent intent1 = new Intent(context, ViDocBuyActivity.class);
            intent1.putExtra("type", 1);
            startActivity(intent1);
            dialog.dismiss();
        });

		builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 接收套餐和使用套餐
	 */
	protected void noticeDialog(String message) {
		// Plain notice with a single confirm button. It cannot be cancelled with back or an
		// outside touch.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("友情提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", (dialog, which) -> dialog.dismiss());
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 接收套餐
	 */
	protected void noticePackDialog(String message) {
		// "View" opens the user's video package list. It is used for both the success and the
		// failure message of receiving a package.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("友情提示");
		builder.setMessage(message);
		builder.setPositiveButton("查看", (dialog, which) -> {
            startActivity(new Intent(getActivity(), MyViDocPackActivity.class));
            dialog.dismiss();
        });
		builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Confirming also finishes the host activity. Because the dialog is non-cancelable, confirming
	 * is the only way out.
	 */
	protected void finishDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("友情提示");
		builder.setMessage(message);
		builder.setPositiveButton("确定", (dialog, which) -> {
            dialog.dismiss();
            getActivity().finish();
        });

		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * 提示用户提前一个月充值视频医生
	 */
	protected void payNoticeDialog(String message, final Context context) {
		// Renewal leads to the purchase screen with type 1. Choosing "later" still logs into the
		// video doctor, so a package that is about to expire stays usable.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("友情提示");
		builder.setMessage(message);
		builder.setPositiveButton("立即续费", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(context, ViDocBuyActivity.class);
				intent.putExtra("type", 1);
				startActivity(intent);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				loginHH();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
}
