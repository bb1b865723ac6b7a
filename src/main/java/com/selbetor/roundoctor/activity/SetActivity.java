/*
 * Settings screen: three rows open the password, message-settings and about screens, a button logs
 * out, and one row toggles video playback. The playback flag is stored in preferences per ID card
 * number. It is read once in initData and written on each toggle, and two icons and a label are
 * kept in step with it.
 */
package com.selbetor.roundoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.selbetor.roundoctor.AppManager;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.utils.PreferUtils;

/***
 * 设置界面
 */
public class SetActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	/** 修改密码 **/
	private RelativeLayout modifyPsdLayout;
	/** 新信息设置 **/
	private RelativeLayout msgSetLayout;
	/** 关于我们 **/
	private RelativeLayout aboutWwkLayout;
	/*** 视频播放设置 **/
	private RelativeLayout playVideoLayout;
	/** 退出登录 **/
	private Button exitBtn;		
	/**
	 * In-memory copy of the stored playback flag for idCardNo; onClick flips it and writes it
	 * back.
	 */
	private boolean playVideoState;
	private ImageView playVideoIMG_close,playVideoIMG_open;
	private String idCardNo;
	private TextView playVideoTV;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_set);

		initView();
		initData();
	}

	private void initView() {
		modifyPsdLayout = (RelativeLayout) findViewById(R.id.set_modify_psd);
		msgSetLayout = (RelativeLayout) findViewById(R.id.set_newmsg);
		aboutWwkLayout = (RelativeLayout) findViewById(R.id.set_aboutwwk);
		playVideoLayout = (RelativeLayout) findViewById(R.id.set_videoplay);
		exitBtn = (Button) findViewById(R.id.set_exit);
		playVideoIMG_close = (ImageView) findViewById(R.id.set_play_video_close);
		playVideoIMG_open = (ImageView) findViewById(R.id.set_play_video_open);
		playVideoTV = (TextView) findViewById(R.id.set_play_videotv);
		playVideoLayout.setOnClickListener(this);
		exitBtn.setOnClickListener(this);
		modifyPsdLayout.setOnClickListener(this);
		msgSetLayout.setOnClickListener(this);
		aboutWwkLayout.setOnClickListener(this);
	}

	/**
	 * Shows one of the open or closed icons and the matching label, according to the flag stored
	 * for this ID card number.
	 */
	private void initData() {
		idCardNo = PreferUtils.getIntance().getIdCardNo();
		playVideoState = PreferUtils.getIntance().isPlayVideo(idCardNo);	
		if(playVideoState){
			playVideoIMG_open.setVisibility(View.VISIBLE);
			playVideoIMG_close.setVisibility(View.GONE);
			playVideoTV.setText("播放");
		}else{
			playVideoIMG_open.setVisibility(View.GONE);
			playVideoIMG_close.setVisibility(View.VISIBLE);
			playVideoTV.setText("关闭");
		}
	}

	@Override
	public void onClick(View v) {
		if (v == modifyPsdLayout) {
			startActivity(new Intent(this, ModifyPsdActivity.class));
		}
		if (v == msgSetLayout) {
			startActivity(new Intent(this, EMSetActivity.class));
		}
		if (v == aboutWwkLayout) {
			startActivity(new Intent(this, AboutActivity.class));
		}
		// Logout runs in this order: sign out of chat, close the database, clear the stored
		// password, finish the activities held by AppManager, then open the login screen and
		// finish this one.
		if (exitBtn == v) {
			EMChatManager.getInstance().logout();
			RounDoctorApplication.getInstance().closeDB();
			PreferUtils.getIntance().setPassword("");
			AppManager.getAppManager().finishAllActivity();
			Intent intent = new Intent(this,LoginActivity.class);
			startActivity(intent);
			this.finish();
		}
		// Both branches flip the flag, save it under the same ID card number, and swap the visible
		// icon and the label, so the screen matches the stored value.
		if (v == playVideoLayout) {
			if(playVideoState){
				playVideoState = !playVideoState;
				PreferUtils.getIntance().setPlayVideo(idCardNo, playVideoState);
				playVideoIMG_open.setVisibility(View.GONE);
				playVideoIMG_close.setVisibility(View.VISIBLE);
				playVideoTV.setText("关闭");
			}else{
				playVideoIMG_open.setVisibility(View.VISIBLE);
				playVideoIMG_close.setVisibility(View.GONE);
				playVideoState = !playVideoState;
				PreferUtils.getIntance().setPlayVideo(idCardNo, playVideoState);
				playVideoTV.setText("播放");
			}		
		}
	}

	public void onBack(View v) {
		this.finish();
	};

}
