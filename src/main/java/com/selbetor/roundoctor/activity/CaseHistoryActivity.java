/*
 * Shows the static case-history layout with no data filled in from code, and onBack finishes the
 * activity to return to the previous screen.
 */
package com.selbetor.roundoctor.activity;

import android.os.Bundle;
import android.view.View;

import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;

/**
 * 病例查询
 *
 */
public class CaseHistoryActivity extends BaseActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_case_history);
	}
	
	public void onBack(View v){
		finish();
	}
}
