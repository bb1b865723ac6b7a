/*
 * Settings screen with three on/off switches for message notification, sound and vibration, each
 * stored through PreferUtils. Every switch is shown as one of two images, with the "open" or the
 * "close" image visible. initData draws the stored state when the screen opens, and onClick flips
 * a stored value and redraws the images the same way. When notifications are off, the sound and
 * vibration rows are made INVISIBLE. They keep their layout space and cannot be tapped, and their
 * stored values stay unchanged.
 */
package com.selbetor.roundoctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.utils.PreferUtils;

public class EMSetActivity extends BaseActivity implements View.OnClickListener{
	 private RelativeLayout noticeLayout;//消息通知布局
	 private RelativeLayout soundLayout;//声音布局
	 private RelativeLayout vibrateLayout;//振动布局
	 private ImageView noticeClose;//消息通知 关
	 private ImageView noticeOpen;//消息通知 开
	 private ImageView soundClose;//声音 关
	 private ImageView soundOpen;//声音 开
	 private ImageView vibrateClose;//振动 关
	 private ImageView vibrateOpen;//振动 开
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emset);
		// initView must run first, since initData sets the visibility of the views it finds.
		initView();
		initData();
	}
	private void initView() {
		noticeLayout = (RelativeLayout)findViewById(R.id.emset_notice);
		noticeClose = (ImageView) findViewById(R.id.emset_notice_close);
		noticeOpen = (ImageView) findViewById(R.id.emset_notice_open);
		
		soundLayout = (RelativeLayout)findViewById(R.id.emset_sound);
		soundClose = (ImageView) findViewById(R.id.emset_sound_close);
		soundOpen = (ImageView) findViewById(R.id.emset_sound_open);
		vibrateLayout = (RelativeLayout)findViewById(R.id.emset_vibrate);
		vibrateClose = (ImageView) findViewById(R.id.emset_vibrate_close);
		vibrateOpen = (ImageView) findViewById(R.id.emset_vibrate_open);
		
		noticeLayout.setOnClickListener(this);
		soundLayout.setOnClickListener(this);
		vibrateLayout.setOnClickListener(this);
		
	}
	private void initData() {
		if(PreferUtils.getIntance().getSettingMsgNotification()){
			noticeOpen.setVisibility(View.VISIBLE);
			noticeClose.setVisibility(View.GONE);
			soundLayout.setVisibility(View.VISIBLE);
			vibrateLayout.setVisibility(View.VISIBLE);
		}else {
			noticeOpen.setVisibility(View.GONE);
			noticeClose.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the rows' space, so the layout does not shift, and
			// invisible rows take no taps.
			soundLayout.setVisibility(View.INVISIBLE);
			vibrateLayout.setVisibility(View.INVISIBLE);
		}
		// Sound and vibration are drawn from their own stored values whatever the notification
		// state, so turning notifications back on restores their earlier look.
		if(PreferUtils.getIntance().getSettingMsgSound()){
			soundOpen.setVisibility(View.VISIBLE);
			soundClose.setVisibility(View.GONE);
		} else {
			soundOpen.setVisibility(View.GONE);
			soundClose.setVisibility(View.VISIBLE);
		}
		if(PreferUtils.getIntance().getSettingMsgVibrate()){
			vibrateOpen.setVisibility(View.VISIBLE);
			vibrateClose.setVisibility(View.GONE);
		}else {
			vibrateOpen.setVisibility(View.GONE);
			vibrateClose.setVisibility(View.VISIBLE);
		}
		
		
	}
	@Override
	public void onClick(View v) {
		// Each branch reads the current stored value and writes its negation; v equals at most one
		// row, so at most one of the three separate ifs runs.
		if(v == noticeLayout){
			if(PreferUtils.getIntance().getSettingMsgNotification()){
				PreferUtils.getIntance().setSettingMsgNotification(false);
				noticeOpen.setVisibility(View.GONE);
				noticeClose.setVisibility(View.VISIBLE);
				// Hiding the rows also keeps sound and vibration from being changed while
				// notifications are off.
				soundLayout.setVisibility(View.INVISIBLE);
				vibrateLayout.setVisibility(View.INVISIBLE);
			}else{
				PreferUtils.getIntance().setSettingMsgNotification(true);
				noticeOpen.setVisibility(View.VISIBLE);
				noticeClose.setVisibility(View.GONE);
				soundLayout.setVisibility(View.VISIBLE);
				vibrateLayout.setVisibility(View.VISIBLE);
			}
		} if(v == soundLayout){
			if(PreferUtils.getIntance().getSettingMsgSound()){
				PreferUtils.getIntance().setSettingMsgSound(false);
				soundOpen.setVisibility(View.GONE);
				soundClose.setVisibility(View.VISIBLE);
			}else{
				PreferUtils.getIntance().setSettingMsgSound(true);
				soundOpen.setVisibility(View.VISIBLE);
				soundClose.setVisibility(View.GONE);
			}
		} if(v == vibrateLayout){
			if(PreferUtils.getIntance().getSettingMsgVibrate()){
				PreferUtils.getIntance().setSettingMsgVibrate(false);
				vibrateOpen.setVisibility(View.GONE);
				vibrateClose.setVisibility(View.VISIBLE);
			}else {
				PreferUtils.getIntance().setSettingMsgVibrate(true);
				vibrateOpen.setVisibility(View.VISIBLE);
				vibrateClose.setVisibility(View.GONE);
			}
		}
		
	}
    public void onBack(View view) {
    	EMSetActivity.this.finish();
	}
}
