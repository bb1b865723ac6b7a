/*
 * Lists the notification messages stored locally for the current id-card holder and lets the user
 * delete them, or accept or reject a gifted video package that a message refers to. The list is
 * re-read from AppNotificationMessageDao whenever it may have changed. Accept and reject calls run
 * on worker threads. These threads write a failure reason into the shared reson field, delete the
 * local message on success and post a result code to the main-thread handler, which reloads the
 * list and shows a dialog. While the activity is started it observes BaseNotifyObserver, so
 * incoming messages trigger a refresh; onStart also marks unread messages as read.
 */
package com.selbetor.roundoctor.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.NotificationMesageStatus;
import com.selbetor.model.domain.model.AppNotificationMessage;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.adapter.MessageAdapter;
import com.selbetor.roundoctor.dao.AppNotificationMessageDao;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.service.BaseNotifyObserver;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MessageListActivity extends BaseActivity implements Observer {

	private MessageAdapter adapter;
	private String idCardNo;

	private ListView listView;
	private TextView noMsgTV;

	private String phone;
	/**
	 * Written by a worker thread just before it posts a failure code, and read by the handler to
	 * build the failure dialog.
	 */
	private String reson;

	/**
	 * Handler codes: 10 for refresh, 12 and 13 for accept, 16 and 17 for reject; the values only
	 * need to differ.
	 */
	private final int REFRESH_MESSAGE = 10;
	private final int ACCEPT_GIVEHHCARD_SUCCESS = 12;
	private final int ACCEPT_GIVEHHCARD_FAILED = ACCEPT_GIVEHHCARD_SUCCESS + 1;
	private final int REJECT_GIVEHHCARD_SUCCESS = ACCEPT_GIVEHHCARD_SUCCESS + 4;
	private final int REJECT_GIVEHHCARD_FAILED = ACCEPT_GIVEHHCARD_SUCCESS + 5;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// A refresh always shows the list and hides the placeholder, even when the DAO returns
			// no messages.
			case REFRESH_MESSAGE:
				List<AppNotificationMessage> thirdMessage = AppNotificationMessageDao
						.getAppInstance(idCardNo).getAllMessageList();
				adapter.setLists(thirdMessage);
				noMsgTV.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				break;
			case ACCEPT_GIVEHHCARD_SUCCESS:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();

				List<AppNotificationMessage> messages = AppNotificationMessageDao
						.getAppInstance(idCardNo).getAllMessageList();

				adapter.setLists(messages);
				finishDialog("接收视频套餐成功，请前往我的视频医生套餐页面查看");
				break;
			case ACCEPT_GIVEHHCARD_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("接收视频套餐失败，原因：" + reson);
				break;
			case REJECT_GIVEHHCARD_SUCCESS:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();

				List<AppNotificationMessage> info = AppNotificationMessageDao
						.getAppInstance(idCardNo).getAllMessageList();

				adapter.setLists(info);
				noticeDialog("拒绝视频套餐成功！");
				break;
			case REJECT_GIVEHHCARD_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("拒绝视频套餐失败，原因：" + reson);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message_list);

		listView = (ListView) findViewById(R.id.message_list);
		noMsgTV = (TextView) findViewById(R.id.list_nocontent);

		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);

		idCardNo = PreferUtils.getIntance().getIdCardNo();

		// Prefers the user held by the application and falls back to a DAO lookup by id card;
		// phone stays null if neither lookup finds a user.
		RegisteredUser user = RounDoctorApplication.getInstance()
				.getRegisterUser();
		if (user == null) {
			user = RegisterUserDao.getInstance(idCardNo).getIdCardNo(idCardNo);
		}

		if (user != null) {
			phone = user.getCellPhone();
		}

		obtainMsg();

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {

				// The click handler returns true, so the long press is consumed and no ordinary
				// click follows it.
				AppNotificationMessage appMessage = (AppNotificationMessage) parent.getItemAtPosition(position);

				deleteDataDialog(appMessage);

				return true;
			}
		});
	}

	private void obtainMsg() {
		List<AppNotificationMessage> messages = AppNotificationMessageDao
				.getAppInstance(idCardNo).getAllMessageList();
		// Null and empty both show the placeholder and a short toast; otherwise the list replaces
		// the placeholder.
		if (messages == null || messages.isEmpty()) {
			ToastUtil.showShort(this, "目前还没有系统消息");
			noMsgTV.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			noMsgTV.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			adapter.setLists(messages);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so update only fires while the activity is
		// started.
		BaseNotifyObserver.getInstance().addObserver(this);

		List<AppNotificationMessage> list = AppNotificationMessageDao
				.getAppInstance(idCardNo).getUnreadMsgs();

		if (list.isEmpty()) {
			return;
		}

		for (AppNotificationMessage msg : list) {
			// Only messages whose status is UNREAD are switched to READ, and each one is saved
			// separately through the DAO.
			if (msg.getStatus().ordinal() == NotificationMesageStatus.UNREAD
					.ordinal()) {
				msg.setStatus(NotificationMesageStatus.READ);
				AppNotificationMessageDao.getAppInstance(idCardNo).updateMessage(
						msg);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		BaseNotifyObserver.getInstance().deleteObserver(this);
	}

	/**
	 * Checks that the message carries the card id in msgOther before asking for confirmation; the
	 * rejection starts only when the positive button is pressed.
	 */
	public void rejectHHCarDialog(final AppNotificationMessage appMsg) {

		String msgOther = appMsg.getMsgOther();

		if (TextUtils.isEmpty(msgOther)) {
			ToastUtil.showShort(this, "该视频套餐卡缺少信息");
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			AlertDialog alertDialog = builder

					.setTitle("友情提示")
					.setMessage("您确定拒绝该视频医生套餐？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {

									rejectHHCard(appMsg);
									dialog.dismiss();
								}
							})
					.setNegativeButton("取消",
							(dialog, which) -> dialog.dismiss()).create();
			alertDialog.show();
		}

	}

	/**
	 * Checks the network and the card id, then shows the loading dialog, which the handler
	 * dismisses on either result code.
	 */
	public void acceptHHCard(final AppNotificationMessage appMsg) {

		if (!CommUtils.isNetWorkConnected(this)) {
			ToastUtil.showShort(this, "网络不可用");
			return;
		}
		String msgOther = appMsg.getMsgOther();
		if (TextUtils.isEmpty(msgOther)) {
			ToastUtil.showShort(this, "该视频套餐卡缺少信息");
			return;
		}

		loaDialog.show();

		new Thread(() -> {
			try {
				AuthToken authToken = CommUtils.refreshToken();

				SelbetorHHAccount accoun = NetWorkService.createApi(
						SelbetorHHAccount.class, PreferUtils.getIntance()
								.getServerUrl());

				// msgOther is parsed as a long card id; a non-numeric value throws and is reported
				// like a network error.
				ResultPassHelper passHelper = accoun.acceptGiftHHCard(
						NetWorkService.bear + authToken.getAccess_token(),
						Long.valueOf(msgOther), idCardNo);

				// A null result gets a fixed network-error reason. A result whose name is not
				// "success" uses the server's value as the reason. In both cases the message is
				// kept, so the user can try again.
				if (passHelper == null) {
					reson = "由于网络错误，接收该视频套餐卡失败";
					handler.sendEmptyMessage(ACCEPT_GIVEHHCARD_FAILED);
					return;
				} else if (!passHelper.getName().equals("success")) {
					reson = passHelper.getValue();
					handler.sendEmptyMessage(ACCEPT_GIVEHHCARD_FAILED);
					return;
				}

				// The local message is deleted before the success code is posted, so the handler's
				// reload no longer lists it.
				AppNotificationMessageDao.getAppInstance(idCardNo).deleteMessage(
						appMsg.getMsgId());
				handler.sendEmptyMessage(ACCEPT_GIVEHHCARD_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				reson = "由于网络错误，接收该视频套餐卡失败";
				handler.sendEmptyMessage(ACCEPT_GIVEHHCARD_FAILED);
			}
		}).start();

	}

	/**
	 * Runs the rejection on a worker thread with the same outcome pattern as acceptHHCard, passing
	 * the id card read from PreferUtils.
	 */
	private void rejectHHCard(final AppNotificationMessage appMsg) {
		new Thread(() -> {
			try {
				AuthToken authToken = CommUtils.refreshToken();

				String msgOther = appMsg.getMsgOther();

				SelbetorHHAccount serviceApi = NetWorkService.createApi(
						SelbetorHHAccount.class, PreferUtils.getIntance()
								.getServerUrl());

				ResultPassHelper passHelper = serviceApi.rejectGiftHHCard(
						NetWorkService.bear + authToken.getAccess_token(),
						Long.valueOf(msgOther), PreferUtils.getIntance()
								.getIdCardNo());

				if (passHelper == null) {
					reson = "由于网络错误,拒绝接收该视频套餐卡失败";
					handler.sendEmptyMessage(REJECT_GIVEHHCARD_FAILED);
					return;
				} else if (!passHelper.getName().equals("success")) {
					reson = passHelper.getValue();
					handler.sendEmptyMessage(REJECT_GIVEHHCARD_FAILED);
					return;
				}

				AppNotificationMessageDao.getAppInstance(idCardNo).deleteMessage(
						appMsg.getMsgId());
				handler.sendEmptyMessage(REJECT_GIVEHHCARD_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				reson = "由于网络错误，接收该视频套餐卡失败";
				handler.sendEmptyMessage(REJECT_GIVEHHCARD_FAILED);
			}
		}).start();
	}

	/**
	 * Confirming deletes the message by id and reloads through obtainMsg, which shows the
	 * placeholder once the last message is gone.
	 */
	protected void deleteDataDialog(final AppNotificationMessage message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("友情提示");
		dialog.setMessage("您确定删除该条消息吗？");
		dialog.setPositiveButton("确定", (d, which) -> {
			if (message != null) {
				AppNotificationMessageDao.getAppInstance(idCardNo).deleteMessage(message.getMsgId());
				obtainMsg();
			}
			d.dismiss();
		});
		dialog.setNegativeButton("取消", (d, which) -> d.dismiss());
		dialog.setCancelable(true);
		dialog.show();
	}

	public void onBack(View view) {
		finish();
	}

	@Override
	public void update(Observable o, Object arg) {
		if (arg instanceof AppNotificationMessage) {
			handler.sendEmptyMessage(REFRESH_MESSAGE);
		}
	}

}
