/*
 * Shows the about screen. It displays the app's version name, followed by a stored analysis
 * version when one is saved, along with a fixed contact number. Tapping the agreement text opens
 * HTMLActivity, and onBack simply closes the screen.
 */
package com.selbetor.roundoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;

/**
 * 关于页面
 */
public class AboutActivity extends BaseActivity {
	private TextView version;
	private TextView cellphone;
	private TextView appAgreeTV;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Window features must be requested before setContentView installs the content, so this
		// call has to stay above it.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about);
		version = (TextView) findViewById(R.id.about_version);
		cellphone = (TextView) findViewById(R.id.about_phone);
		appAgreeTV = (TextView) findViewById(R.id.about_app_signupagree);
		
		String analyseVersion = PreferUtils.getIntance().getAnalyseVersion();
		// With version name "1.2", an empty analysis version gives "Version 1.2", while "A3" gives
		// "Version 1.2  A3" with two spaces between them.
		if(TextUtils.isEmpty(analyseVersion)){
			version.setText("Version "+ CommUtils.getLocalVersionName(this));
		}else{
			version.setText("Version "+ CommUtils.getLocalVersionName(this)+"  "+analyseVersion);
		}

		RounDoctorApplication.getInstance().logInfo();
		cellphone.setText("400-000-0000");
		appAgreeTV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// 打开用户协议
				Intent mIntent = new Intent(AboutActivity.this,
						HTMLActivity.class);
				// The "agree" title is the only extra sent, and HTMLActivity decides what page
				// that value selects.
				mIntent.putExtra("title", "agree");
				AboutActivity.this.startActivity(mIntent);
			}
		});
	}
	
	/**
	 * 返回
	 * @param v
	 */
	public void onBack(View v){
		finish();
	}
}
