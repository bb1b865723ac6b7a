/*
 * Lists family members (Patient objects) in their natural order and lets the user add or open one.
 * Members come from the application's registered user when one is set, and otherwise from the
 * local PatientDao for the stored ID card number. Adding needs a network connection and fewer than
 * six members. Both the add screen and the detail screen are started for a result, and
 * onActivityResult rebuilds the list from the same source.
 */
package com.selbetor.roundoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.adapter.FamgroupAdapter;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 *	家庭成员
 */
public class FamliyGroupActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Both request codes are 100, so onActivityResult treats results from the add and detail
	 * screens alike.
	 */
	private final int REQUEST_PLUS = 100;
	
	private final int REQUEST_MODIFY = 100;

	private LinearLayout famgroupAdd;
	private ListView listView;
	private FamgroupAdapter adapter;
	private String idCardNo;
	
	private RegisteredUser registeredUser;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature is requested before setContentView, since window features have to
		// be set before the content is added.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_famliy_group);
		
		listView = (ListView) findViewById(R.id.famgroup_listview);
		famgroupAdd = (LinearLayout) findViewById(R.id.famgroup_add);
		
		famgroupAdd.setOnClickListener(this);
		
		idCardNo = PreferUtils.getIntance().getIdCardNo();
		
		registeredUser = RounDoctorApplication.getInstance().getRegisterUser();
		adapter = new FamgroupAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		List<Patient> patientList = new ArrayList<>();
		// With no registered user in the application, members are read from the local database for
		// this ID card number.
		if(registeredUser == null) {
			patientList = PatientDao.getInstance(idCardNo).getAllPatients();
			if(patientList.isEmpty()) {
	        	ToastUtil.showShort(this, "您还未添加过病人");
	        	// Returning here leaves the adapter without a list, so nothing is shown.
	        	return;
	        }
		} else {
			Set<Patient> patients = registeredUser.getPatients();
			if(patients != null && !patients.isEmpty()) {
				// The Set is copied into a List so it can be sorted.
				patientList.addAll(patients);
			} else {
				ToastUtil.showShort(this, "您还未添加过病人");
				return;
			}
		}
		// Sorts by Patient's own natural ordering.
		Collections.sort(patientList);
		adapter.setList(patientList);
	}
	
	@Override
	public void onClick(View v) {
		if(v == famgroupAdd) {
			//判断网络是否可用
			if(!CommUtils.isNetWorkConnected(this)) {
				ToastUtil.showShort(this, "网络不可用");
				return;
			}
			// The registered user is read again, so the cap is checked against the current source.
			registeredUser = RounDoctorApplication.getInstance().getRegisterUser();
			if(registeredUser == null) {
				List<Patient> patientList = PatientDao.getInstance(idCardNo).getAllPatients();
				// Example: with 6 members the notice appears and no screen opens; with 5 the add
				// screen opens.
				if(patientList != null && patientList.size() >= 6) {
					noticeDialog("家庭成员最多可以添加六位！");
					return;
				}
			} else {
				Set<Patient> patients = registeredUser.getPatients();
				if(patients != null && patients.size() >= 6) {
					noticeDialog("家庭成员最多可以添加六位！");
					return;
				}
			}
			startActivityForResult(new Intent(this, FamliyPlusActivity.class), REQUEST_PLUS);
		} 
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked, so the list is reloaded even when the started screen was
		// cancelled.
		if(requestCode == REQUEST_PLUS ||requestCode == REQUEST_MODIFY){
			registeredUser = RounDoctorApplication.getInstance().getRegisterUser();
			List<Patient> patientList = new ArrayList<>();
			if(registeredUser == null) {
				patientList = PatientDao.getInstance(idCardNo).getAllPatients();
				if(patientList.isEmpty()) {
		        	ToastUtil.showShort(this, "您还未添加过病人");
		        	return;
		        }
			} else {
				Set<Patient> patients = registeredUser.getPatients();
				if(patients != null && !patients.isEmpty()) {
					patientList.addAll(patients);
				} else {
					ToastUtil.showShort(this, "您还未添加过病人");
					// The last member was deleted, so the list is emptied too.
					adapter.setList(patientList);
					return;
				}
			}
			Collections.sort(patientList);
			adapter.setList(patientList);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Here `adapter` is the ListView parameter, not the field, and the item is fetched through
		// it.
		Object obj = adapter.getItemAtPosition(position);
		if(obj == null) {
			return;
		}
		Patient patient = (Patient) obj;
		Intent intent = new Intent(this,  FamliyDetailActivity.class);
		// Passing Patient as an extra requires it to be Serializable or Parcelable.
		intent.putExtra("Patient", patient);
		startActivityForResult(intent, REQUEST_MODIFY);
	}

	public void onBack(View view) {
		this.finish();
	}
}
