/*
 * Shows one medical record's summary as a column of sections, and hides each section whose text is
 * empty. The record either arrives serialized in the launching intent (type "home_file") and is
 * drawn at once, or is fetched by id (type "message"). In the second case a worker thread fetches
 * it, stores it in medicalRecord and posts a result code to the main-thread handler. The handler
 * then draws it through the same initData path, or closes the screen with a dialog. initView must
 * run before either path, because initData writes into the views that initView binds.
 */
package com.selbetor.roundoctor.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.HHMedicalRecord;
import com.selbetor.model.domain.model.HHMedicalRecordDoctorData;
import com.selbetor.model.domain.model.HHMedicalRecordSummaryData;
import com.selbetor.model.domain.model.HHMedication;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.StringUtil;
import com.selbetor.roundoctor.BaseActivity;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.adapter.PillAdapter;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.view.MyListView;

import java.util.Set;

public class MediCaseActivity extends BaseActivity {

	/**
	 * Section containers whose visibility initData toggles, so a whole section disappears when its
	 * text is empty; the matching TextViews below receive the text.
	 */
	private LinearLayout mainSuitLyt, diseaDecLyt, pasHisLyt, diagnosLyt,
			famHisLyt, allergyLyt, summaryLyt, doctorLyt;
	private LinearLayout restSuggLyt;
	private TextView patinfoTV, mainSuiTV, diseaDecTV, pasHisTV, diagnosTV,
			famHisTV, allergyTV, summaryTV, doctorTV;
	private TextView restSuggTV;

	private PillAdapter pillAdapter;
	private MyListView pillist;

	/**
	 * On the "home_file" path onCreate sets this field directly; on the "message" path the worker
	 * thread assigns it before posting the success code, and initData reads it on the main thread.
	 */
	private HHMedicalRecord medicalRecord;

	/**
	 * Result codes 200, 201 and 202 sent by the fetch thread and told apart by the handler's
	 * switch.
	 */
	private final int OBTAIN_MEDICALCASE_SUCCESS = 200;
	private final int OBTAIN_MEDICALCASE_FAILED = OBTAIN_MEDICALCASE_SUCCESS + 1;
	private final int OBTAIN_MEDICALCASE_TIMEOUT = OBTAIN_MEDICALCASE_SUCCESS + 2;

	private String hhmc_id;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * every branch runs on the main thread; each branch first returns if the activity is
	 * finishing, so no dialog is shown for a screen the user has left.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case OBTAIN_MEDICALCASE_SUCCESS:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				initData();

				break;
			case OBTAIN_MEDICALCASE_FAILED:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				finishDialog("没有获取到病历信息，请稍候再试");
				break;
			case OBTAIN_MEDICALCASE_TIMEOUT:
				if (isFinishing()) {
					return;
				}
				loaDialog.dismiss();
				finishDialog("由于网络等原因，没有获取到病历信息");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medicase);

		initView();

		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		// If the type matches neither value, nothing is loaded and the views keep their layout
		// defaults.
		if ("home_file".equals(type)) {
			medicalRecord = (HHMedicalRecord) intent.getSerializableExtra("mc");
			initData();
		}
		if ("message".equals(type)) {
			// The id must be a decimal string, because the worker parses it with Long.valueOf; a
			// parse error is caught there and ends in the timeout branch.
			hhmc_id = intent.getStringExtra("mc_id");

			obtainMedicalCase();
		}
	}

	private void initView() {
		mainSuitLyt = (LinearLayout) findViewById(R.id.medicase_mainSuitlyt);
		diseaDecLyt = (LinearLayout) findViewById(R.id.medicase_diseaseDescnlyt);
		pasHisLyt = (LinearLayout) findViewById(R.id.medicase_pastHislyt);
		diagnosLyt = (LinearLayout) findViewById(R.id.medicase_diagnoselyt);
		famHisLyt = (LinearLayout) findViewById(R.id.medicase_famHislyt);
		allergyLyt = (LinearLayout) findViewById(R.id.medicase_allergylyt);
		summaryLyt = (LinearLayout) findViewById(R.id.medicase_summarylyt);
		doctorLyt = (LinearLayout) findViewById(R.id.medicase_doctorlyt);
		restSuggLyt = (LinearLayout) findViewById(R.id.medicase_restSuggestlyt);

		patinfoTV = (TextView) findViewById(R.id.medicase_patinfo);
		mainSuiTV = (TextView) findViewById(R.id.medicase_mainSuit);
		diseaDecTV = (TextView) findViewById(R.id.medicase_diseaseDescn);
		pasHisTV = (TextView) findViewById(R.id.medicase_pastHis);
		diagnosTV = (TextView) findViewById(R.id.medicase_diagnose);
		famHisTV = (TextView) findViewById(R.id.medicase_famHis);
		allergyTV = (TextView) findViewById(R.id.medicase_allergy);
		summaryTV = (TextView) findViewById(R.id.medicase_summary);
		doctorTV = (TextView) findViewById(R.id.medicase_doctor);
		restSuggTV = (TextView) findViewById(R.id.medicase_restSuggest);

		pillist = (MyListView) findViewById(R.id.medicase_pillist);
		pillAdapter = new PillAdapter(this);
		pillist.setAdapter(pillAdapter);

	}

	@SuppressLint("SetTextI18n")
	private void initData() {
		// With no record the method returns before touching any view.
		if (medicalRecord == null)
			return;
		// The record supplies the name, but gender and age are derived from the id-card number of
		// the patient currently selected for the logged-in id card; the line joins name, gender
		// and age with two spaces each.
		String userid = PreferUtils.getIntance().getSelectedPatid(
				PreferUtils.getIntance().getIdCardNo());

		Patient patient = PatientDao.getInstance(
				PreferUtils.getIntance().getIdCardNo()).getPatientByPatid(
				userid);

		String patientname = medicalRecord.getPatientName();

		patinfoTV.setText(patientname + "  "
				+ StringUtil.getGender(patient.getIdCardNo()) + "  "
				+ StringUtil.getAge(patient.getIdCardNo()) + "岁");

		HHMedicalRecordSummaryData medicalRecordSummary = medicalRecord
				.getMedicRecordSummaryData();

		// Without summary data only the patient line is filled, and every section keeps the
		// visibility it already had.
		if (medicalRecordSummary == null)
			return;

		// Each field below follows one rule: TextUtils.isEmpty treats null and "" alike, so a
		// missing or blank field hides its section, and any other value shows the section with
		// that text.
		String allergy = medicalRecordSummary.getAllergy();// 过敏

		if (TextUtils.isEmpty(allergy)) {
			allergyLyt.setVisibility(View.GONE);
		} else {
			allergyLyt.setVisibility(View.VISIBLE);
			allergyTV.setText(allergy);
		}

		String diagnose = medicalRecordSummary.getDiagnose();// 诊断

		if (TextUtils.isEmpty(diagnose)) {
			diagnosLyt.setVisibility(View.GONE);
		} else {
			diagnosLyt.setVisibility(View.VISIBLE);
			diagnosTV.setText(diagnose);
		}

		String diseaseDesc = medicalRecordSummary.getDiseaseDescn();// 疾病描述
		if (TextUtils.isEmpty(diseaseDesc)) {
			diseaDecLyt.setVisibility(View.GONE);
		} else {
			diseaDecLyt.setVisibility(View.VISIBLE);
			diseaDecTV.setText(diseaseDesc);
		}

		String famHis = medicalRecordSummary.getFamHis();// 家族史

		if (TextUtils.isEmpty(famHis)) {
			famHisLyt.setVisibility(View.GONE);
		} else {
			famHisLyt.setVisibility(View.VISIBLE);
			famHisTV.setText(famHis);
		}

		String mainSuit = medicalRecordSummary.getMainSuit();// 主诉

		if (TextUtils.isEmpty(mainSuit)) {
			mainSuitLyt.setVisibility(View.GONE);
		} else {
			mainSuitLyt.setVisibility(View.VISIBLE);
			mainSuiTV.setText(mainSuit);
		}

		String pastHis = medicalRecordSummary.getPastHis();// 既往史
		if (TextUtils.isEmpty(pastHis)) {
			pasHisLyt.setVisibility(View.GONE);
		} else {
			pasHisLyt.setVisibility(View.VISIBLE);
			pasHisTV.setText(pastHis);
		}

		String restSuggest = medicalRecordSummary.getRestSuggest();// 静养建议
		if (TextUtils.isEmpty(restSuggest)) {
			restSuggLyt.setVisibility(View.GONE);
		} else {
			restSuggLyt.setVisibility(View.VISIBLE);
			restSuggTV.setText(restSuggest);
		}

		String summary = medicalRecordSummary.getSummary();

		if (TextUtils.isEmpty(summary)) {
			summaryLyt.setVisibility(View.GONE);
		} else {
			summaryLyt.setVisibility(View.VISIBLE);
			summaryTV.setText(summary);
		}

		if (TextUtils.isEmpty(summary)) {
			summaryLyt.setVisibility(View.GONE);
		} else {
			summaryLyt.setVisibility(View.VISIBLE);
			summaryTV.setText(summary);
		}

		HHMedicalRecordDoctorData doctorData = medicalRecordSummary
				.getMedicalRecordDoctorData();// 医生信息

		if (doctorData == null) {
			doctorLyt.setVisibility(View.GONE);
		} else {
			String depart = doctorData.getDept();
			String doctorName = doctorData.getName();
			// When both department and name are empty, the doctor section is hidden; the medication
			// list below is still filled.
			if (TextUtils.isEmpty(depart) && TextUtils.isEmpty(doctorName)) {
				doctorLyt.setVisibility(View.GONE);
			} else {
				doctorLyt.setVisibility(View.VISIBLE);
				// Null parts become empty strings so the word "null" is never shown; for example a
				// department with a null name gives the department followed by two spaces.
				doctorTV.setText((depart == null ? "" : depart) + "  " + (doctorName == null ? "" : doctorName));
			}
		}

		Set<HHMedication> medications = medicalRecordSummary.getMedications();
		// A null or empty set hides the list; otherwise the adapter is handed the set as is, so
		// rows follow the set's own iteration order.
		if (medications == null || medications.isEmpty()) {
			pillist.setVisibility(View.GONE);
		} else {
			pillAdapter.setLists(medications);
		}

	}

	public void onBack(View view) {
		finish();
	}

	private void obtainMedicalCase() {
		// Without a connection the screen closes through a dialog and no thread is started.
		if (!CommUtils.isNetWorkConnected(this)) {
			finishDialog("网络不可用，无法查看病历");
			return;
		}

		loaDialog.show();
		// A fresh token is fetched on every load. Any exception from the token refresh, the API
		// creation, the id parsing or the call itself is mapped to the timeout code.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AuthToken authToken = CommUtils.refreshToken();

					SelbetorHHAccount account = NetWorkService.createApi(
							SelbetorHHAccount.class, PreferUtils.getIntance()
									.getServerUrl());

					medicalRecord = account.getMedicalRecordById(
							NetWorkService.bear + authToken.getAccess_token(),
							Long.valueOf(hhmc_id));

					// A null response is reported as a failure, separately from exceptions; the
					// success code is posted only after the field holds the record, so initData
					// sees it.
					if (medicalRecord == null) {
						handler.sendEmptyMessage(OBTAIN_MEDICALCASE_FAILED);
						return;
					}

					handler.sendEmptyMessage(OBTAIN_MEDICALCASE_SUCCESS);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(OBTAIN_MEDICALCASE_TIMEOUT);
				}
			}
		}).start();
	}

}
