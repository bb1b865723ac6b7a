/*
 * Lists the user's used video-doctor package cards. onCreate reads the ID card number and server
 * URL from preferences. It takes the phone number from the application's cached user, or from
 * RegisterUserDao when none is cached, and then calls obtainPackage. A worker thread queries the
 * used HHCards and fetches the latest gift-transfer record for their ids. It merges each card with
 * its matching transfer into an HHCardTrasaHelper in lists. handler receives the outcome on the UI
 * thread and either hands lists to the adapter or shows reson in a toast.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetor.model.domain.enumutil.HHCardStatus;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.HHCard;
import com.selbetor.model.domain.model.HHGiftCardTransaction;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.adapter.MyViDocPackOverAdapter;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.domain.HHCardTrasaHelper;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 已使用的视频医生套餐
 * */

public class MyViDocPackOverActivity extends BaseActivity {
	private ListView listView;											//list  view
	private TextView titleName, buyTV, noTV;										//标题，购买，无内容提示
	
	private String idCardNo;											//身份证号
	private String serverUrl;											//服务地址
	private String reson;												//失败原因
	private String myPhoneNum;											//我的电话
	
	/**
	 * Raw cards returned by the query; rebuilt on each load by the worker thread.
	 */
	private List<HHCard> listUseCards;									//已使用的视频套餐
	/**
	 * Merged rows built by the worker and passed by reference to the adapter on success.
	 */
	private List<HHCardTrasaHelper> lists;								//套餐helper集合
	
	private MyViDocPackOverAdapter packAdapter;							//adapter
	
	/**
	 * Transfer records matched to cards by card id; stays empty when the transfer lookup fails.
	 */
	private List<HHGiftCardTransaction> ownLists;						// 最近卡转赠信息
	
	private final int OBTAIN_PACKAGE_SUCCESS = 200;						//获取套餐成功
	private final int OBTAIN_PACKAGE_FAILED = 201;						//获取套餐失败
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vidoc_buy);
		
		idCardNo = PreferUtils.getIntance().getIdCardNo();
		serverUrl = PreferUtils.getIntance().getServerUrl();
		
		titleName = (TextView) findViewById(R.id.title_name);
		buyTV = (TextView) findViewById(R.id.title_save);
		listView = (ListView) findViewById(R.id.vidocbuy_lv);
		noTV = (TextView) findViewById(R.id.list_nocontent);
		// The title bar's second view is hidden on this screen.
		buyTV.setVisibility(View.GONE);
		
		lists = new ArrayList<HHCardTrasaHelper>();
		ownLists = new ArrayList<>();
		
		titleName.setText("已使用的视频医生套餐");
		
		packAdapter = new MyViDocPackOverAdapter(this);
		listView.setAdapter(packAdapter);
		
		RegisteredUser registerUser = RounDoctorApplication.getInstance().getRegisterUser();			//用户对象
		// Falls back to the local DAO when the application holds no user. If both are null,
		// myPhoneNum stays null.
		if(registerUser == null)
		registerUser = RegisterUserDao.getInstance(idCardNo).getIdCardNo(idCardNo);
		if(registerUser != null)
		myPhoneNum = registerUser.getCellPhone();
		
		obtainPackage();
	}
	
	/**
	 * 	返回
	 * */
	public void onBack(View v) {
		finish();
	}
	
	/**
	 * 获取
	 * */
	private void obtainPackage() {
		// When offline, only a toast appears: no dialog is shown and the list stays empty.
		if(!CommUtils.isNetWorkConnected(this)) {				//网络不可用
			ToastUtil.showShort(this, "网络不可用");
			return;
		}
		loaDialog.show();
		// Both lists are cleared on the UI thread before the worker starts filling them.
		ownLists.clear();
		lists.clear();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					List<Long> ids = new ArrayList<>();
					AuthToken authToken = CommUtils.refreshToken();
					SelbetorHHAccount hhService = NetWorkService.createApi(SelbetorHHAccount.class, serverUrl);
					// Filters only by ID card number and the used status; the other criteria are
					// passed as null.
					listUseCards = hhService.queryHHCard(NetWorkService.bear + authToken.getAccess_token(), null, idCardNo, null, HHCardStatus.used, null, null);
					if(listUseCards != null && !listUseCards.isEmpty()) {
						for(HHCard hp:listUseCards) {
							ids.add(hp.getId());
						}
					}					
					// The transfer lookup has its own try. If it fails, cards are still listed
					// without transfer details. The call is made even when ids is empty.
					try {
						ownLists = hhService.getLatestHHGiftCardTransaction(NetWorkService.bear + authToken.getAccess_token(), ids);	//最近的卡转赠信息
					} catch (Exception e) {
						e.printStackTrace();
					}	
					// The empty check comes after the transfer lookup. No cards gives the failure
					// code with a "no packages" reason rather than an empty list.
					if(listUseCards == null || listUseCards.isEmpty()) {
						reson = "您目前没有套餐";
						handler.sendEmptyMessage(OBTAIN_PACKAGE_FAILED);
						return;
					}
					for(HHCard hp:listUseCards) {
						HHCardTrasaHelper helper = new HHCardTrasaHelper();
						helper.setId(hp.getId());
						helper.setCreateTime(hp.getCreateTime());
						// A card never updated shows its creation time as the update time.
						if(hp.getUpdateTime() == null) {
							helper.setUpdateTime(hp.getCreateTime());			//更新时间为空，设置创建时间
						}else {
							helper.setUpdateTime(hp.getUpdateTime());
						}
						helper.setOwnerID(hp.getOwnerID());
						helper.setSource(hp.getSource());
						helper.setStatus(hp.getStatus());
						helper.setVideoServicePck(hp.getVideoServicePck());
						
						// Each card is compared with every transfer record. If two records share a
						// card id, the later one in ownLists overwrites the earlier fields.
						if(ownLists != null && !ownLists.isEmpty()) {		//设置转赠信息
							for(HHGiftCardTransaction giftTransa:ownLists) {
								if(hp.getId().equals(giftTransa.getHhCardId())) {
									helper.setTrasId(giftTransa.getId());						//转赠id
									helper.setTrastatus(giftTransa.getStatus());				//转赠状态
									helper.setFromUserCellphone(giftTransa.getFromUserCellphone());
									helper.setFromUser(giftTransa.getFromUser());
									helper.setFromUserName(giftTransa.getFromUserName());
									helper.setRecvCellPhone(giftTransa.getRecvCellPhone());
								}
							}
						}
						lists.add(helper);
					}
					handler.sendEmptyMessage(OBTAIN_PACKAGE_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					reson = "由于网络原因，没有获取到套餐";
					handler.sendEmptyMessage(OBTAIN_PACKAGE_FAILED);
					return;
				}
				handler.sendEmptyMessage(OBTAIN_PACKAGE_SUCCESS);
			}
		}).start();
	}
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case OBTAIN_PACKAGE_SUCCESS:													//获取套餐成功
				// When finishing, the handler returns before dismissing the dialog.
				if(isFinishing())
					return;
				loaDialog.dismiss();
				noTV.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				packAdapter.setLists(lists);
				break;
			case OBTAIN_PACKAGE_FAILED:														//获取套餐失败
				if(isFinishing())
					return;
				loaDialog.dismiss();
				// Failure only shows a toast; the visibility of the empty-state text and the list
				// is left as it was.
				ToastUtil.showShort(MyViDocPackOverActivity.this, reson);
				break;
			}
		}
	};
}
