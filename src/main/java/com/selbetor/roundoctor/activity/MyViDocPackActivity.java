/*
 * Loads the signed-in user's video doctor package cards from the server and lets the user use,
 * gift, accept or reject them, or pick cards to return to the calling screen. onCreate reads the
 * intent extra "type" to choose mode 0 (browse and use) or mode 1 (select), then calls
 * obtainPackage, which fills the shared list and map fields on a background thread. Each server
 * action runs on its own thread, writes any result or failure text into reson and posts a message
 * code to handler. On the main thread, handler dismisses loaDialog and updates views or shows a
 * dialog, and after a successful use, gift, accept or reject it calls obtainPackage again to
 * reload. When the server's gift reply lacks the transfer-success text, the user is offered a
 * WeChat share built by send2WXchat, and the SDK reports its result through onResp.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.selbetor.model.domain.enumutil.HHCardStatus;
import com.selbetor.model.domain.enumutil.HHGiftCardTransacStatus;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.HHCard;
import com.selbetor.model.domain.model.HHGiftCardTransaction;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.RegexUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.adapter.MyViDocPackAdapter;
import com.selbetor.roundoctor.dao.AppNotificationMessageDao;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.domain.HHCardTrasaHelper;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the WeChat SDK event handler for share results, the click listener for the title and
 * selection buttons, and the item click listener, which is only registered in select mode.
 */
public class MyViDocPackActivity extends BaseActivity implements IWXAPIEventHandler,View.OnClickListener,AdapterView.OnItemClickListener{
	//套餐
	private List<HHCardTrasaHelper> lists;
	/**
	 * Built with fromType so the adapter can render rows for the current mode; getCheckedCards
	 * supplies the cards ticked in select mode.
	 */
	private MyViDocPackAdapter packAdapter;
	/**
	 * Owned cards whose status is not used, from the last mode-0 load; only the emptiness of this
	 * list decides which mode-0 branch builds the rows.
	 */
	private List<HHCard> listHHCards;
	/**
	 * Pending gifts addressed to myPhoneNum; the server result replaces the object, so it can
	 * become null.
	 */
	private List<HHGiftCardTransaction> receLists;
	/**
	 * Latest gift transaction per owned card id, holding only transactions with a non-null status;
	 * a later entry for the same card id overwrites an earlier one.
	 */
	private Map<Long, HHGiftCardTransaction> ownMaps;
	/**
	 * Used cards split off during loading; when it is not empty, useTV is shown and leads to the
	 * separate used-card screen.
	 */
	private List<HHCard> listUseCards;
	private Context context;
	private TextView titleName, noTV;
	private TextView useTV;
	private TextView buyTV;
	private ListView listView;
	/**
	 * idCardNo identifies the user in every server query and selects the per-user local DAO
	 * instances; serverUrl is read once in onCreate.
	 */
	private String idCardNo, serverUrl;
	private String myPhoneNum;
	/**
	 * Text shared between worker threads and handler: a worker writes it just before posting a
	 * code, and handler reads it for the toast or dialog.
	 */
	private String reson;
	/**
	 * Message codes for handler; every value must stay distinct across all pairs because handler
	 * dispatches on them in one switch.
	 */
	private final int OBTAIN_PACKAGE_SUCCESS = 200,OBTAIN_PACKAGE_FAILED = 201;
	private final int OBTAIN_PACKAGE_SHARE_SUCCESS = 300,OBTAIN_PACKAGE_SHARE_FAILED = 301;
	private final int USE_PACKAGE_SUCCESS = 210,USE_PACKAGE_FAILED = 211;
	private final int GIVE_PACKAGE_SUCCESS = 220,GIVE_PACKAGE_FAILED = 221; 
	private final int ACCEPT_GIVEHHCARD_SUCCESS = 12,ACCEPT_GIVEHHCARD_FAILED = 13;//接受套餐成功或失败
	private final int REJECT_GIVEHHCARD_SUCCESS = 16,REJECT_GIVEHHCARD_FAILED = 17;
	private LinearLayout seleLyt;
	private TextView seleOkTV, seleNoTV;
	private final int REQUEST_GO_BUY_PACKAGE = 18;//购买套餐
	/**
	 * Card from the last gift whose reply needs a follow-up notice; send2WXchat reads its marked
	 * price for the share title, and nothing here resets it.
	 */
	private HHCardTrasaHelper giveHHCard;
	
	/**
	 * 0 shows the user's own and received cards for use; any other value shows the selection bar,
	 * and obtainPackage loads only for 0 or 1.
	 */
	private int fromType;
	/**
	 * Recipient number of the last gift that the server accepted; it is cleared at the start of
	 * each gift attempt and used in the share description.
	 */
	private String inputPhoneNum;
	/**
	 * Width and height in pixels of the square thumbnail sent with the share.
	 */
	private final int THUMB_SIZE = 150;//微信分享视频套餐图标显示大小
	private IWXAPI wxAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vidoc_buy);
		this.context = this;
		idCardNo = PreferUtils.getIntance().getIdCardNo();
		serverUrl = PreferUtils.getIntance().getServerUrl();

		titleName = (TextView) findViewById(R.id.title_name);
		buyTV = (TextView) findViewById(R.id.title_save);
		listView = (ListView) findViewById(R.id.vidocbuy_lv);
		noTV = (TextView) findViewById(R.id.list_nocontent);
		useTV = (TextView) findViewById(R.id.vidocbuy_usetv);
		seleLyt = (LinearLayout) findViewById(R.id.vidocbuy_selelyt);
		seleOkTV = (TextView) findViewById(R.id.vidocbuy_ok);
		seleNoTV = (TextView) findViewById(R.id.vidocbuy_cancel);
		
		// Passing the launch intent lets the SDK deliver any response carried by it to onResp or
		// onReq.
		wxAPI = WXAPIFactory.createWXAPI(this, CommUtils.WXapp_id);
		wxAPI.handleIntent(getIntent(), this);
		
		// A missing extra gives 0, so the screen opens in browse-and-use mode by default.
		fromType = getIntent().getIntExtra("type", 0);
		//0   查阅、使用；1   转赠；
		if (fromType == 0) {
			titleName.setText("我的视频医生套餐");
			seleLyt.setVisibility(LinearLayout.GONE);
		}else {
			titleName.setText("选择要分享的套餐");
			// In select mode, tapping a row returns that single card through onItemClick, while
			// the OK button returns every checked card.
			listView.setOnItemClickListener(this);
			seleLyt.setVisibility(LinearLayout.VISIBLE);
		}

		// Collections and adapter are created before obtainPackage starts, because its worker
		// thread clears and refills these same objects.
		lists = new ArrayList<HHCardTrasaHelper>();
		ownMaps = new HashMap<Long, HHGiftCardTransaction>();
		receLists = new ArrayList<HHGiftCardTransaction>();
		listHHCards = new ArrayList<HHCard>();
		listUseCards = new ArrayList<HHCard>();
		packAdapter = new MyViDocPackAdapter(this, fromType);
		listView.setAdapter(packAdapter);

		
		// The phone number comes from the in-memory user or, failing that, from the local DAO; if
		// neither has a user, myPhoneNum stays null, the pending-gift query gets a null phone and
		// the self-gift check in givePackDialog can never match.
		RegisteredUser rgUser = RounDoctorApplication.getInstance().getRegisterUser();
		if (rgUser == null) {
			rgUser = RegisterUserDao.getInstance(idCardNo).getIdCardNo(idCardNo);
		}
		if (rgUser != null) {
			myPhoneNum =  rgUser.getCellPhone();
		}

		useTV.setOnClickListener(this);
		buyTV.setOnClickListener(this);
		seleNoTV.setOnClickListener(this);
		seleOkTV.setOnClickListener(this);
		
		obtainPackage();
	}


	/*********************************************** from wxapi ********************************************/

	@Override
	public void onReq(BaseReq req) {
	}
	@Override
	public void onResp(BaseResp resp) {

		String strTip = null;
		// Converts the SDK error code into a toast; ERR_COMM and any unlisted code show the same
		// text.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_COMM:
			strTip = "发送返回";
			break;
		case BaseResp.ErrCode.ERR_OK:
			strTip = "分享成功";
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			strTip = "分享失败";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			strTip = "分享被拒绝";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			strTip = "取消分享";
			break;
		default:
			strTip = "发送返回";
			break;
		}

		ToastUtil.showShort(context, strTip);
		
	}

	// 提示通知分享套餐
	protected void notice2WXDialog(final String content){
		// Confirm shares the same text through send2WXchat; cancel closes the whole activity.
		// setCancelable(false) means back or an outside tap cannot dismiss it, so one of the two
		// buttons must be pressed.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("友情提示");
		builder.setMessage(content);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				send2WXchat(content);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	// 分享套餐信息给微信朋友
	private void send2WXchat(String content) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = "http://api.example:9090/reg/yuanyuan/download.html";
		WXMediaMessage msg = new WXMediaMessage(webpage);
		// The title includes the price only when giveHHCard has a package with a positive marked
		// price; the cast truncates, so 99.9 becomes 99. All other cases use the plain title.
		if (giveHHCard == null) {
			msg.title = "您收到一张7×24小时全科医生视频服务套餐卡";
		}else {
			if (giveHHCard.getVideoServicePck() != null) {
				double price = giveHHCard.getVideoServicePck().getMarkedPrice();
				if (price > 0) {
					msg.title = "您收到一张价值" + (int)price +"元的7×24小时全科医生视频服务套餐卡";
				}else {
					msg.title = "您收到一张7×24小时全科医生视频服务套餐卡";
				}
			}else {
				msg.title = "您收到一张7×24小时全科医生视频服务套餐卡";
			}
		}
		String desc = null;
		// Chooses the description by a text check on the server message: when it says the user is
		// registered, the recipient number is named as the login account.
		if (content.contains("用户已注册")) {
			desc = "用"+ inputPhoneNum + "账号登录使用该卡,配合示例牌飞碟心电仪可快速预警心梗." ;
		}else{
			desc = "下载软件使用该卡,配合示例牌飞碟心电仪可快速预警心梗.";
		}
		msg.description = desc;
		// Decodes the resource and scales it to THUMB_SIZE square, then recycles the source; the
		// scaled copy is recycled inside bmpToByteArray after encoding.
		Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.yy_qrcode);
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, THUMB_SIZE,THUMB_SIZE, true);
		thumb.recycle();
		msg.thumbData = bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// The session scene sends the message to a single chat chosen in WeChat.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		// 调用api接口发送数据到微信
		wxAPI.sendReq(req);

	}
	/**
	 * Encodes the bitmap as PNG; the quality value 100 has no effect for this lossless format.
	 * With needRecycle true, the bitmap is recycled and can no longer be used by the caller.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}

		byte[] result = output.toByteArray();
		// Closing a ByteArrayOutputStream has no effect on the bytes already taken; any exception
		// is only printed.
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	private String buildTransaction(final String type) {
		// Builds a transaction tag such as "webpage" followed by the current millisecond count; a
		// null type yields the millisecond count alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type	+ System.currentTimeMillis();
	}

	// 获取套餐视频医生套餐卡列表
	private void obtainPackage(){
		// Returns before loaDialog.show() so no loading dialog is left open when offline.
		if (!CommUtils.isNetWorkConnected(this)) {
			ToastUtil.showShort(this, "网络不可用");
			return;
		}

		loaDialog.show();

		new Thread(new Runnable() {	
			@Override
			public void run() {
				if(fromType == 0){
					try {
						// Every shared collection is cleared on the worker thread before
						// refilling, so rows from a previous load never carry over.
						listUseCards.clear();
						listHHCards.clear();
						receLists.clear();
						ownMaps.clear();
						lists.clear();
						List<Long> trasaIds = new ArrayList<Long>();
						// Any exception in this outer block, such as from the token refresh or the
						// card query, ends in OBTAIN_PACKAGE_FAILED with the network-failure text.
						AuthToken authToken = CommUtils.refreshToken();
						// 查询套餐卡
						List<HHCard> hhCards = NetWorkService
								.createApi(SelbetorHHAccount.class, serverUrl)
								.queryHHCard(NetWorkService.bear + authToken.getAccess_token(),
										null, idCardNo, null, null,
										null, null);
						//拥有的套餐
						if (hhCards != null && !hhCards.isEmpty()) {
							Iterator<HHCard> iterator = hhCards.iterator();
							while (iterator.hasNext()) {
								HHCard hhCard = iterator.next();
								//已结束
								if (hhCard.getStatus().ordinal() == HHCardStatus.used.ordinal()) {
									listUseCards.add(hhCard);
									//移除已停用套餐
									iterator.remove();
								}else {
									listHHCards.add(hhCard);
									//记录套餐id，用于查询转赠记录
									trasaIds.add(hhCard.getId());
								}
							}
						}
		
						// This inner try lets the load continue when the transaction query fails;
						// rows are then built with no gift state attached.
						try {
							//获取套餐最新转赠交易记录
							List<HHGiftCardTransaction> giveTransaList = NetWorkService
									.createApi(SelbetorHHAccount.class, serverUrl)
									.getLatestHHGiftCardTransaction(NetWorkService.bear + authToken.getAccess_token(), trasaIds);
							//添加到map集合中 
							if (giveTransaList != null && !giveTransaList.isEmpty()) {			
								// Transactions with a null status are skipped, so those cards show
								// no gift state.
								for (HHGiftCardTransaction hhGift : giveTransaList) {
									if (hhGift.getStatus() != null) {
										ownMaps.put(hhGift.getHhCardId(), hhGift);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
			
						// If this query throws, receLists stays as the empty list cleared above,
						// and the load goes on with owned cards only.
						try {
							// 获取未使用的赠送套餐
							receLists = NetWorkService
									.createApi(SelbetorHHAccount.class, serverUrl)
									.queryHHGiftCardTransaction(NetWorkService.bear + authToken.getAccess_token(), null, myPhoneNum, HHGiftCardTransacStatus.pendingGift, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// With no active owned card, rows come from pending gifts alone and are
						// posted without sorting; with no gifts either, the failure code carries
						// the "no package available" text.
						if (listHHCards == null || listHHCards.isEmpty()) {
							if (receLists != null && !receLists.isEmpty()) {
								for (HHGiftCardTransaction hhGift : receLists) {
									// Extra text from the local notification store, matched by
									// card id and sender phone; it is set on the row only when not
									// empty.
									String otherMsg = AppNotificationMessageDao.getAppInstance(idCardNo).getTypeByids(hhGift.getHhCardId(), hhGift.getFromUserCellphone());
										// Gift rows never get setVideoServicePck, and
										// givePackDialog and usePackDialog rely on a null package
										// to treat a row as a pending gift.
										HHCardTrasaHelper hehHelper = new HHCardTrasaHelper();
										hehHelper.setCreateTime(hhGift.getCreateTime());
										// The update time falls back to the create time, so the
										// row has one even when the server sends none.
										if (hhGift.getUpdateTime() == null) {
											hehHelper.setUpdateTime(hhGift.getCreateTime());
										}else {
											hehHelper.setUpdateTime(hhGift.getUpdateTime());
										}
										hehHelper.setFromUser(hhGift.getFromUser());
										hehHelper.setFromUserCellphone(hhGift.getFromUserCellphone());
										hehHelper.setFromUserName(hhGift.getFromUserName());
										// setId takes the card id and setTrasId the transaction
										// id; acceptHHCard and rejectHHCard are called with the
										// transaction id.
										hehHelper.setId(hhGift.getHhCardId());
										hehHelper.setRecvCellPhone(hhGift.getRecvCellPhone());
										hehHelper.setTrastatus(hhGift.getStatus());
										hehHelper.setTrasId(hhGift.getId());
										if (!TextUtils.isEmpty(otherMsg)) {
											hehHelper.setOtherMsg(otherMsg);
										}
										lists.add(hehHelper);
								}
								handler.sendEmptyMessage(OBTAIN_PACKAGE_SUCCESS);
							}else {
								reson = "您目前没有可用套餐";
								handler.sendEmptyMessage(OBTAIN_PACKAGE_FAILED);
							}
							return;
						}else {
							// Pending gift rows are added first, then owned cards, and the sort
							// below puts them in their final order.
							if (receLists != null && !receLists.isEmpty()) {
								for (HHGiftCardTransaction hhGift : receLists) {
									String otherMsg = AppNotificationMessageDao.getAppInstance(idCardNo).getTypeByids(hhGift.getHhCardId(), hhGift.getFromUserCellphone());
										HHCardTrasaHelper hehHelper = new HHCardTrasaHelper();
										hehHelper.setCreateTime(hhGift.getCreateTime());
										if (hhGift.getUpdateTime() == null) {
											hehHelper.setUpdateTime(hhGift.getCreateTime());
										}else {
											hehHelper.setUpdateTime(hhGift.getUpdateTime());
										}
										hehHelper.setFromUser(hhGift.getFromUser());
										hehHelper.setFromUserCellphone(hhGift.getFromUserCellphone());
										hehHelper.setFromUserName(hhGift.getFromUserName());
										hehHelper.setId(hhGift.getHhCardId());
										hehHelper.setRecvCellPhone(hhGift.getRecvCellPhone());
										hehHelper.setTrastatus(hhGift.getStatus());
										hehHelper.setTrasId(hhGift.getId());
										if (!TextUtils.isEmpty(otherMsg)) {
											hehHelper.setOtherMsg(otherMsg);
										}
										lists.add(hehHelper);
								}
							}
							for (HHCard hhCard : listHHCards) {
								HHCardTrasaHelper hehHelper = new HHCardTrasaHelper();
								hehHelper.setId(hhCard.getId());
								hehHelper.setCreateTime(hhCard.getCreateTime());
								if (hhCard.getUpdateTime() == null) {
									hehHelper.setUpdateTime(hhCard.getCreateTime());
								}else {
									hehHelper.setUpdateTime(hhCard.getUpdateTime());
								}
								hehHelper.setOwnerID(hhCard.getOwnerID());
								hehHelper.setSource(hhCard.getSource());
								hehHelper.setStatus(hhCard.getStatus());
								hehHelper.setVideoServicePck(hhCard.getVideoServicePck());
								//查找赠送记录
								if (ownMaps != null) {
									HHGiftCardTransaction giftTransa = ownMaps.get(hhCard.getId());
									//将赠送记录设置给hehHelper	
									if (giftTransa != null) {
										hehHelper.setTrasId(giftTransa.getId());
										hehHelper.setTrastatus(giftTransa.getStatus());
										hehHelper.setFromUserCellphone(giftTransa.getFromUserCellphone());
										hehHelper.setFromUser(giftTransa.getFromUser());
										hehHelper.setFromUserName(giftTransa.getFromUserName());
										hehHelper.setRecvCellPhone(giftTransa.getRecvCellPhone());
									}
								}
								lists.add(hehHelper);
							}
	
							//排序
							Collections.sort(lists);
							handler.sendEmptyMessage(OBTAIN_PACKAGE_SUCCESS);
						}
					} catch (Exception e) {
						e.printStackTrace();
						reson = "由于网络原因，没有获取到套餐";
						handler.sendEmptyMessage(OBTAIN_PACKAGE_FAILED);
					}
				}else if(fromType == 1){
					// Mode 1 queries only cards with status unUsed and adds no gift rows, so every
					// row here carries the package from its card.
					lists.clear();
					try {
						AuthToken authToken = CommUtils.refreshToken();
						// 获取未使用的套餐
						List<HHCard> hhCards = NetWorkService
								.createApi(SelbetorHHAccount.class, serverUrl)
								.queryHHCard(NetWorkService.bear + authToken.getAccess_token(),
										null, idCardNo, null, HHCardStatus.unUsed,
										null, null);
						// An empty or null result is shown as a dialog by handler rather than a
						// toast, because the user cannot select anything.
						if (hhCards == null || hhCards.isEmpty()) {
							reson = "您目前暂无视频医生套餐卡，无法赠送，您可以购买后再赠送";
							handler.sendEmptyMessage(OBTAIN_PACKAGE_SHARE_FAILED);
							return;
						}
						for (HHCard hhCard : hhCards) {
							HHCardTrasaHelper hehHelper = new HHCardTrasaHelper();
							hehHelper.setId(hhCard.getId());
							hehHelper.setCreateTime(hhCard.getCreateTime());
							if (hhCard.getUpdateTime() == null) {
								hehHelper.setUpdateTime(hhCard.getCreateTime());
							}else {
								hehHelper.setUpdateTime(hhCard.getUpdateTime());
							}
							hehHelper.setOwnerID(hhCard.getOwnerID());
							hehHelper.setSource(hhCard.getSource());
							hehHelper.setStatus(hhCard.getStatus());
							hehHelper.setVideoServicePck(hhCard.getVideoServicePck());
							lists.add(hehHelper);
						}
						handler.sendEmptyMessage(OBTAIN_PACKAGE_SHARE_SUCCESS);
					} catch (Exception e) {
						e.printStackTrace();
						reson = "由于网络原因，没有获取到套餐卡，请稍候再试";
						handler.sendEmptyMessage(OBTAIN_PACKAGE_SHARE_FAILED);
					}
				}
			}
		}).start();
	}
	
	// 赠送套餐对话框
	public void givePackDialog(final HHCardTrasaHelper hehHelper){
		if (!CommUtils.isNetWorkConnected(this)) {
			ToastUtil.showShort(this, "网络不可用");
			return;
		}
		
		// A row without a package is a pending gift, so the give action on it becomes a
		// confirmation to reject that gift.
		if (hehHelper.getVideoServicePck() == null) {
			//拒绝接收（赠送）
			final long hhCardTrasacId = hehHelper.getTrasId();
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("友情提示").setMessage("您确定拒绝这张视频服务套餐卡？").setPositiveButton("确定",new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					rejectHHCard(hhCardTrasacId);
					dialog.dismiss();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}else {
			final View dialogViewCode = getLayoutInflater().inflate(R.layout.dialog_input_msg, (ViewGroup) findViewById(R.id.certificate_num));  
			final EditText num_et = (EditText) dialogViewCode.findViewById(R.id.certificate_num_edit);  
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			final AlertDialog dialog = builder.setTitle("友情提示")  
					.setView(dialogViewCode) 
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
						@Override
						public void onClick(DialogInterface dialog, int which) {  
							// The number must be non-empty, pass RegexUtil.phone and differ from
							// myPhoneNum; each failed check shows a toast and returns before
							// givePackage.
							String phoneNum = num_et.getText().toString().trim();
							if (TextUtils.isEmpty(phoneNum)) {
								ToastUtil.showShort(MyViDocPackActivity.this, "手机号码为空");
								return;
							}
							if (!RegexUtil.phone(phoneNum)) {
								ToastUtil.showShort(MyViDocPackActivity.this, "手机号码有误");
								return;
							}
							if (phoneNum.equals(myPhoneNum)) {
								ToastUtil.showShort(MyViDocPackActivity.this, "不能把套餐卡赠送给自己");
								return;
							}
							
							givePackage(hehHelper,phoneNum);
							
							dialog.dismiss();
						}  
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int which) {  
							dialog.dismiss();  
						}  
					}).create();  
			dialog.show();  
		}
	}
	// 接收赠送的套餐卡
	public void acceptHHCard(final long hhCardTrasactId){
		// Offline returns before loaDialog.show(), so no loading dialog is left open.
		if (!CommUtils.isNetWorkConnected(this)) {
			ToastUtil.showShort(this, "网络不可用");
			return;
		}
		loaDialog.show();
		// Reads the server URL fresh from PreferUtils instead of the serverUrl field cached in
		// onCreate.
		new Thread(()->{
			try {
				AuthToken authToken = CommUtils.refreshToken();
                // 请求接收赠送套餐卡
                ResultPassHelper reReceive = NetWorkService
                        .createApi(SelbetorHHAccount.class,
                                PreferUtils.getIntance().getServerUrl())
                        .acceptGiftHHCard(NetWorkService.bear + authToken.getAccess_token(), hhCardTrasactId,idCardNo);
                // A null reply is treated as a network error; any reply name other than "success"
                // passes the server's value text to handler as the reason.
                if (reReceive == null) {
                	reson = "由于网络错误，接收该视频套餐卡失败";
                	handler.sendEmptyMessage(ACCEPT_GIVEHHCARD_FAILED);
                    return;
                }
                if (!reReceive.getName().equals("success")) {
                    reson = reReceive.getValue();
                    handler.sendEmptyMessage(ACCEPT_GIVEHHCARD_FAILED);
                    return;
                }
                // 删除消息
        		AppNotificationMessageDao.getAppInstance(idCardNo).deletePackMessage("YuanYuan_Giving_gift", hhCardTrasactId);        		
                handler.sendEmptyMessage(ACCEPT_GIVEHHCARD_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
            	reson = "由于网络错误，接收该视频套餐卡失败";
            	handler.sendEmptyMessage(ACCEPT_GIVEHHCARD_FAILED);
            }
		}).start();
	}

	// 拒绝赠送的套餐卡
	private void rejectHHCard(final long hhCardTrasactId){
		// Has no network check of its own; its only caller, the givePackDialog confirm button,
		// runs after givePackDialog has checked the network.
		loaDialog.show();	
		new Thread(()->{
			try {
				AuthToken authToken = CommUtils.refreshToken();
                // 请求拒绝赠送套餐卡
                ResultPassHelper reReceive = NetWorkService
                        .createApi(SelbetorHHAccount.class,
                                PreferUtils.getIntance().getServerUrl())
                        .rejectGiftHHCard(NetWorkService.bear + authToken.getAccess_token(), hhCardTrasactId,PreferUtils.getIntance().getIdCardNo());
                // Same reply handling as acceptHHCard: null means network error, a non-"success"
                // name passes on the server text.
                if (reReceive == null) {
                	reson = "由于网络错误,拒绝接收该视频套餐卡失败";
                	handler.sendEmptyMessage(REJECT_GIVEHHCARD_FAILED);
                    return;
                }
                if (!reReceive.getName().equals("success")) {
                    reson = reReceive.getValue();
                    handler.sendEmptyMessage(REJECT_GIVEHHCARD_FAILED);
                    return;
                }
                //删除消息
                AppNotificationMessageDao.getAppInstance(idCardNo).deletePackMessage("YuanYuan_Giving_gift", hhCardTrasactId);
                handler.sendEmptyMessage(REJECT_GIVEHHCARD_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
            	reson = "由于网络错误，接收该视频套餐卡失败";
            	handler.sendEmptyMessage(REJECT_GIVEHHCARD_FAILED);
			}
		}).start();
	}
	
	// 赠送给别人的套餐
	private void givePackage(final HHCardTrasaHelper hehHelper,final String phoneNums){		
		loaDialog.show();
		
		new Thread(()->{
			try {
				// Cleared first, so a failed or thrown attempt leaves no recipient for a later
				// share description.
				inputPhoneNum = null;
				AuthToken authToken = CommUtils.refreshToken();
                // 赠送套餐卡
                ResultPassHelper rePass = NetWorkService
                        .createApi(SelbetorHHAccount.class, serverUrl)
                        .giveHHCardAsGift(NetWorkService.bear + authToken.getAccess_token(), hehHelper.getId(), phoneNums);
                if (rePass == null) {
                	reson = "由于网络错误，赠送套餐失败";
                	handler.sendEmptyMessage(GIVE_PACKAGE_FAILED);
                    return;
                }
                if (!rePass.getName().equals("success")) {
                    reson = rePass.getValue();
                    handler.sendEmptyMessage(GIVE_PACKAGE_FAILED);
                    return;
                }
                
                listHHCards.remove(hehHelper);
                // Reply text containing the transfer-success phrase leads to a plain toast; any
                // other text is kept with a question appended, giveHHCard is set, and handler then
                // opens notice2WXDialog to offer the WeChat share.
                if (rePass.getValue().contains("转赠成功")) {
                	reson = "转赠成功";
				}else {
					reson = rePass.getValue() + "\n\n现在发送信息通知他？";
					giveHHCard = hehHelper;
				}
				
				inputPhoneNum = phoneNums;
				handler.sendEmptyMessage(GIVE_PACKAGE_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				reson = "由于网络错误，赠送套餐失败";
				handler.sendEmptyMessage(GIVE_PACKAGE_FAILED);
			}
		}).start();
	}
	
	// 使用套餐对话框
	public void usePackDialog(final HHCardTrasaHelper hehHelper){
		if (!CommUtils.isNetWorkConnected(this)) {
			ToastUtil.showShort(this, "网络不可用");
			return;
		}
		// For a pending gift row, the use action accepts the gift at once, with no confirmation
		// dialog.
		if (hehHelper.getVideoServicePck() == null) {
			//请求接收赠送套餐卡
			acceptHHCard(hehHelper.getTrasId());
		}else {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setTitle("友情提示").setMessage("您确定使用这张视频医生套餐卡？").setPositiveButton("确定",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					usePackage(hehHelper);
					dialog.dismiss();
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}		
	}
	//使用套餐卡
	private void usePackage(final HHCardTrasaHelper hehHelper){
		loaDialog.show();
		new Thread(()->{
			try {
			    AuthToken authToken = CommUtils.refreshToken();
			    // Applies the card first, then refetches the account below; both calls share one
			    // refreshed token.
			    ResultPassHelper result = NetWorkService
			        .createApi(SelbetorHHAccount.class, serverUrl)
			        .applyHHCardWithID(
			            NetWorkService.bear + authToken.getAccess_token(),
			            hehHelper.getId());
			    if (result == null) {
                	reson = "由于网络错误，使用该套餐失败";
                	handler.sendEmptyMessage(USE_PACKAGE_FAILED);
                    return;
                }
                if (!result.getName().equals("success")) {
                    reson = result.getValue();
                    handler.sendEmptyMessage(USE_PACKAGE_FAILED);
                    return;
                }
			    HHAccount hhAccount = NetWorkService
			            .createApi(SelbetorHHAccount.class, serverUrl)
			            .getHHAccount(
			                NetWorkService.bear + authToken.getAccess_token(),
			                idCardNo);
			    // The new account is stored in the application and its hhId saved in preferences
			    // under idCardNo; a null account reports failure even though the apply call
			    // already succeeded.
			    if (hhAccount != null) {
			        RounDoctorApplication.getInstance().setHhAccount(hhAccount);
			        PreferUtils.getIntance().setHHUUid(idCardNo, hhAccount.getHhId());
					handler.sendEmptyMessage(USE_PACKAGE_SUCCESS);
                }else {
                	reson = "更新信息失败，请联系客服";
					handler.sendEmptyMessage(USE_PACKAGE_FAILED);
				}
			} catch (Exception e) {
				e.printStackTrace();
            	reson = "由于网络错误，使用该套餐失败";
            	handler.sendEmptyMessage(USE_PACKAGE_FAILED);
			}
		}).start();
	}
	
	/**
	 * Created as a field during activity construction on the main thread, so it binds to the main
	 * looper and every case runs there; each case returns early when the activity is finishing.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {				
			case OBTAIN_PACKAGE_SUCCESS://获取套餐卡成功
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noTV.setVisibility(TextView.GONE);
				listView.setVisibility(ListView.VISIBLE);
				// The adapter receives the same list object the worker thread fills, not a copy.
				packAdapter.setLists(lists);
				
				// useTV is only ever made visible here and is not hidden again, so it stays shown
				// after a reload that finds no used cards.
				if (!listUseCards.isEmpty()) {
					useTV.setVisibility(TextView.VISIBLE);
				}
				break;
			case OBTAIN_PACKAGE_FAILED:
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(MyViDocPackActivity.this, reson);
				
				if (!listUseCards.isEmpty()) {
					useTV.setVisibility(TextView.VISIBLE);
				}
				break;
			case OBTAIN_PACKAGE_SHARE_SUCCESS://获取套餐卡成功
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noTV.setVisibility(TextView.GONE);
				listView.setVisibility(ListView.VISIBLE);
				packAdapter.setLists(lists);
				break;
			case OBTAIN_PACKAGE_SHARE_FAILED:
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				// In select mode a failed load is shown as a dialog instead of a toast.
				noticeDialog(reson);
				break;
			case USE_PACKAGE_SUCCESS://使用套餐卡成功
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(MyViDocPackActivity.this, "使用该套餐成功");
				obtainPackage();
				break;
			case USE_PACKAGE_FAILED:
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				finishDialog(reson);
				break;
			case GIVE_PACKAGE_SUCCESS:
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				// The reload starts before the toast or the share dialog, and loaDialog from it
				// stays up while the dialog is shown.
				obtainPackage();
				if (reson.contains("转赠成功")) {
					ToastUtil.showShort(MyViDocPackActivity.this, "视频套餐转赠成功");
				}else {
					notice2WXDialog(reson);
				}
				break;
			case GIVE_PACKAGE_FAILED:
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				finishDialog(reson);
				break;
			case ACCEPT_GIVEHHCARD_SUCCESS:
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(MyViDocPackActivity.this, "接收视频套餐成功");
				obtainPackage();
				break;
			case ACCEPT_GIVEHHCARD_FAILED:
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("接收视频套餐失败，原因："+reson);
				break;
			case REJECT_GIVEHHCARD_SUCCESS:
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				ToastUtil.showShort(MyViDocPackActivity.this, "拒绝视频套餐成功");
				obtainPackage();
				break;
			case REJECT_GIVEHHCARD_FAILED:
				if (MyViDocPackActivity.this.isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				noticeDialog("拒绝视频套餐失败，原因："+reson);
				break;	
			default:
				break;
			}
		}
	};
	
	public void onBack(View v) {
		finish();
	}

	
	@Override
	public void onClick(View v) {
		// The checks are independent ifs; each compares the clicked view by identity with one
		// stored view.
		if (v == useTV) {
			Intent intent = new Intent(context, MyViDocPackOverActivity.class);
			startActivity(intent);
		}
		if (v == buyTV) {
			Intent intent = new Intent(context, ViDocBuyActivity.class);
			intent.putExtra("type", 2);
			startActivityForResult(intent, REQUEST_GO_BUY_PACKAGE);
		}
		if (v == seleOkTV) {
			//未选择一个套餐
			List<HHCardTrasaHelper> cardHelpers = packAdapter.getCheckedCards();
			// Selection requires at least one checked card before anything is returned.
			if (cardHelpers.isEmpty()) {
				ToastUtil.showShort(this, "您还未选择套餐！");
				return;
			}
			
			//总金额
			int monyCount = 0;
			//返回给上一级页面套餐id
			long[] ids = new long[cardHelpers.size()];
			for (int i = 0; i < cardHelpers.size();i++) {
				ids[i] = cardHelpers.get(i).getId();
				// The compound assignment casts each step back to int: 0 + 99.5 gives 99, then 99
				// + 99.5 gives 198, so fractions drop at every addition.
				monyCount += cardHelpers.get(i).getVideoServicePck().getMarkedPrice();
			}	
			Intent intent = new Intent();
			// Returns the card ids, their count and the summed price to the caller with RESULT_OK.
			intent.putExtra("ids", ids);
			intent.putExtra("count", ids.length);
			intent.putExtra("price", monyCount);
			this.setResult(RESULT_OK,intent);
			finish();
		}
		if (v == seleNoTV) {
			finish();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads after returning from the purchase screen whatever the result code, so a
		// cancelled purchase also refreshes the list.
		if (requestCode == REQUEST_GO_BUY_PACKAGE) {
			obtainPackage();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// Returns only the tapped row's card id under "id", unlike the OK button, which returns
		// the "ids" array with a count and price.
		HHCardTrasaHelper card = (HHCardTrasaHelper) parent.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.putExtra("id", card.getId());
		this.setResult(RESULT_OK,intent);
		finish();
	}



}
