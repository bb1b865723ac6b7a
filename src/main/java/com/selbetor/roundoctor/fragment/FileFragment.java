/*
 * Shows one patient's records for a chosen year and month, in one of two lists: ECG records or
 * medical cases. The year arrows, month grid, patient popup and tabs each rebuild the time window
 * with initSelecTime and then call ObtainECGData or ObtainMedicalCase, depending on type. Those
 * methods query the server on a new thread and post a message carrying a request number to
 * handler. On the main thread, handler applies a reply only while the fragment is started and only
 * if it belongs to the latest request of its kind. ECG replies are merged with records from the
 * local ECGDao store, and local records alone are shown when the server gives nothing. An observer
 * notification carrying an HHResult makes the ECG list reload when the detail screen returns.
 */
package com.selbetor.roundoctor.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.ECGDataPassHelper;
import com.selbetor.model.domain.model.HHMedicalRecord;
import com.selbetor.model.domain.model.HHResult;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.interfaces.inter_other.SelbeTorECGData;
import com.selbetor.model.interfaces.inter_other.SelbeTorToken;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.MD5Util;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.roundoctor.R;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.activity.ECGFileDetailActivity;
import com.selbetor.roundoctor.activity.MediCaseActivity;
import com.selbetor.roundoctor.adapter.ECGFileAdapter;
import com.selbetor.roundoctor.adapter.MediCaseAdapter;
import com.selbetor.roundoctor.adapter.MonthAdapter;
import com.selbetor.roundoctor.adapter.PatientAdapter;
import com.selbetor.roundoctor.dao.ECGDao;
import com.selbetor.roundoctor.dao.PatientDao;
import com.selbetor.roundoctor.service.BaseNotifyObserver;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.ParseExcepiton;
import com.selbetor.roundoctor.utils.PreferUtils;
import com.selbetor.roundoctor.utils.ToastUtil;
import com.selbetor.roundoctor.view.LoadingDialog;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 档案管理
 */
public class FileFragment extends Fragment implements View.OnClickListener,Observer{

	private RelativeLayout switchNameLyt;
	
	private LinearLayout ecgLyt;
	private View ecgLine;
	private TextView ecgTV;
	
	private LinearLayout casehisLyt;
	private View casehisLine;
	private TextView casehisTV;
	
	private PopupWindow pop;
	private View view;
	private PatientAdapter patientAdapter;
	private ListView patientListView;
	
	private TextView yearTV;	
	private ImageView prinerIMG;
	private ImageView nextIMG;
	private GridView monthGV;
	private MonthAdapter monthAdapter;
	
	private String regIdCardNo;
	
	private ListView detailLV;
	
	private TextView titleName;
	/**
	 * Year shown in yearTV; the arrows keep it between 2014 and currentYear.
	 */
	private int selectYear;     
	private int selectMonth;   //选中的月份，1-12月
	
	private int currentYear;  //现在的年份
	private TextView  noticeTV;
	
	/**
	 * Message codes for handler; each message carries the sending request's number in arg1.
	 */
	private final int OBTAIN_ECGDATA_SUCCESS=100;
	private final int OBTAIN_ECGDATA_FAILED=101;
	private final int OBTAIN_ECGDATA_TIMEOUT=102;
	private final int OBTAIN_MEDICALLIST_SUCCESS=200;
	private final int OBTAIN_MEDICALLIST_FAILED=201;
	private final int OBTAIN_MEDICALLIST_TIMEOUT=202;
	private final int REQUEST_UPLOAD_ECGDATA=600;
	/**
	 * Starts at 2, so the cases tab is shown first; every reload branches on this value.
	 */
	private int type=2;      //1为点击心电视频，2为点击病例
	private ECGFileAdapter ecgFileAdapter;
	private MediCaseAdapter mediCaseAdapter;
	
	/**
	 * ID card number of the selected patient, used for server queries and the local lookup; it
	 * stays null if no saved patient is found.
	 */
	private String selectIdNo;
	
	/**
	 * Window bounds built by initSelecTime and parsed to milliseconds by the worker threads.
	 */
	private String starTime,endTime;
	private String hhId;
	
	/**
	 * Error text set by a worker thread just before it sends a timeout message; handler shows it.
	 */
	private String reson;
	
	private LoadingDialog loaDialog;
	
	/**
	 * Last list given to ecgFileAdapter, whether it came from the server or only from local
	 * records.
	 */
	List<ECGDataPassHelper> ecgDataList;
	
	// Number of the latest ECG request; replies to an earlier one are dropped.
	private int ecgRequest;
	// The same for the latest case request.
	private int caseRequest;
	
	/**
	 * True between onStart and onStop; while false, handler drops replies, so no dialog or toast
	 * touches a stopped screen.
	 */
	private boolean isOnStart=false;
	
	/**
	 * Set by update and cleared by onActivityResult after the ECG list reloads.
	 */
	private boolean isUploadECG =false;
	
	/**
	 * Bound to the looper of the thread that creates the fragment; the worker threads reach the UI
	 * only through it.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case OBTAIN_ECGDATA_SUCCESS:  //获取服务器心电数据成功
				if(isOnStart && msg.arg1==ecgRequest){    
					loaDialog.dismiss();
					noticeTV.setVisibility(View.GONE);
					detailLV.setVisibility(View.VISIBLE);
					// The server list is sorted by the natural order of ECGDataPassHelper before
					// local records are put in front.
					ecgDataList=(List<ECGDataPassHelper>) msg.obj;
					Collections.sort(ecgDataList);
					// Only the local records of the selected month are added.
					List<ECGDataPassHelper> ecgls=localDataOfMonth();
					if (ecgls!=null) {
						for (ECGDataPassHelper helper : ecgls) {
							// Each record is inserted at index 0, so local records end up ahead of
							// server records and in reverse order: local [a, b] with server [s]
							// gives [b, a, s].
							ecgDataList.add(0, helper);
						}
					}
					ecgFileAdapter.setList(ecgDataList);
				}
				break;
			case OBTAIN_ECGDATA_FAILED:   //没获取到服务器心电数据
				if(isOnStart && msg.arg1==ecgRequest){
					loaDialog.dismiss();
					ToastUtil.showShort(getActivity(), "没有获取到心电数据");
					// Falls back to the local records for the same patient and month.
					ObtainLocalData();
				}
				break;
			case OBTAIN_ECGDATA_TIMEOUT:   //获取服务器心电数据超时
				if(isOnStart && msg.arg1==ecgRequest){    
					loaDialog.dismiss();
					ToastUtil.showShort(getActivity(), reson);
					ObtainLocalData();
				}
				break;
				
			case OBTAIN_MEDICALLIST_SUCCESS:  //获取病历成功
				if(isOnStart && msg.arg1==caseRequest){    
					loaDialog.dismiss();
					noticeTV.setVisibility(View.GONE);
					detailLV.setVisibility(View.VISIBLE);
					List<HHMedicalRecord> medicalRecordList=(List<HHMedicalRecord>) msg.obj;
					mediCaseAdapter.setLists(medicalRecordList);			
				}
				break;
			case OBTAIN_MEDICALLIST_FAILED:    //没获取到病历信息
				if(isOnStart && msg.arg1==caseRequest){    
					// The cleared adapter keeps the previous month's cases from staying on screen.
					mediCaseAdapter.clearLists();
					loaDialog.dismiss();
					ToastUtil.showShort(getActivity(), "没有获取到病历");
					noticeTV.setVisibility(View.VISIBLE);
					detailLV.setVisibility(View.GONE);
				}
				break;
			case OBTAIN_MEDICALLIST_TIMEOUT:  //获取病历超时
				if(isOnStart && msg.arg1==caseRequest){    
					// The adapter stays empty because ObtainMedicalCase cleared it before the
					// request.
					loaDialog.dismiss();
					ToastUtil.showShort(getActivity(), reson);
					noticeTV.setVisibility(View.VISIBLE);
					detailLV.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		};
	}; 
	
	 /**
     * 返回一个FileFragment实例
     */
    public static FileFragment newInstance(String param1, String param2) {
        // Builds the fragment with an empty arguments bundle.
        FileFragment fragment = new FileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with the shared observable so that update hears about uploads; onDestroy
		// removes this fragment again.
		BaseNotifyObserver.getInstance().addObserver(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		BaseNotifyObserver.getInstance().deleteObserver(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_file, container,
				false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		isOnStart=true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		isOnStart=false;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Account ID card number; it keys the preferences, PatientDao and ECGDao.
		regIdCardNo = PreferUtils.getIntance().getIdCardNo();
		
		yearTV=(TextView) getView().findViewById(R.id.fragfile_year);
		prinerIMG=(ImageView) getView().findViewById(R.id.fragfile_priner);
		nextIMG=(ImageView) getView().findViewById(R.id.fragfile_next);
		monthGV=(GridView) getView().findViewById(R.id.fragfile_gridview);
		detailLV=(ListView) getView().findViewById(R.id.fragfile_listview);
		titleName=(TextView) getView().findViewById(R.id.fragfile_title_name);
		noticeTV=(TextView) getView().findViewById(R.id.list_nocontent);
		
		switchNameLyt=(RelativeLayout) getView().findViewById(R.id.fragfile_title_layout);
		
		ecgLyt=(LinearLayout) getView().findViewById(R.id.fragfile_ecglyt);
		ecgLine=getView().findViewById(R.id.fragfile_ecgline);
		ecgTV=(TextView)getView().findViewById(R.id.fragfile_ecgtv);
		
		casehisLyt=(LinearLayout) getView().findViewById(R.id.fragfile_casehislyt);
		casehisLine=getView().findViewById(R.id.fragfile_casehisline);
		casehisTV=(TextView)getView().findViewById(R.id.fragfile_casehistv);
		
		// Adapters are created once; detailLV switches between ecgFileAdapter and mediCaseAdapter
		// when the tab changes.
		monthAdapter=new MonthAdapter(getActivity());
		ecgFileAdapter=new ECGFileAdapter(getActivity());
		mediCaseAdapter=new MediCaseAdapter(getActivity());
		
		prinerIMG.setOnClickListener(this);
		nextIMG.setOnClickListener(this);
		switchNameLyt.setOnClickListener(this);
		casehisLyt.setOnClickListener(this);
		ecgLyt.setOnClickListener(this);
		
		// A single dialog is shared by both kinds of request; every reply path in handler
		// dismisses it.
		loaDialog=new LoadingDialog(getActivity());
		loaDialog.setCanceledOnTouchOutside(true);
		
		//标题显示
		String selectedPatid = PreferUtils.getIntance().getSelectedPatid(regIdCardNo);
		// Restores the patient chosen last time in the popup; if none is found, the title is left
		// unchanged.
		Patient patientByPatid = PatientDao.getInstance(regIdCardNo).getPatientByPatid(selectedPatid);
		if (patientByPatid!=null) {
			if (TextUtils.isEmpty(patientByPatid.getNickName())) {
				titleName.setText(patientByPatid.getName());
			}else {
				titleName.setText(patientByPatid.getNickName());
			}
			selectIdNo=patientByPatid.getIdCardNo();
		}
		
		// The cases adapter comes first to match the starting type of 2.
		detailLV.setAdapter(mediCaseAdapter);
		monthGV.setAdapter(monthAdapter);
		
		// Upper limit for the next-year arrow.
		currentYear=Integer.valueOf(DateUtils.sdf_yyyy.format(new Date()));   //现在的年份
		selectYear=currentYear;
		yearTV.setText(selectYear+"");

		monthGV.setOnItemClickListener(gridItemLister);
		
		// Month in 1 to 12, while the grid index starts at 0: March gives 3 and setCurrent(2).
		selectMonth=Integer.valueOf(DateUtils.sdf_MM.format(new Date()));
		monthAdapter.setCurrent(selectMonth-1);
		initSelecTime();
		// One listener serves both tabs and branches on type.
		detailLV.setOnItemClickListener(ecgVideoListener);
		
		casehisTV.setTextColor(getResources().getColor(R.color.title_back_color));
		casehisLine.setVisibility(View.VISIBLE);
		
		hhId = PreferUtils.getIntance().getHHUUid(regIdCardNo);
		
		// Cases are fetched only when an hhId is stored; otherwise only a toast is shown.
		if(TextUtils.isEmpty(hhId)){
			ToastUtil.showShort(getActivity(), "您还未开通视频医生服务");
		}else{
			ObtainMedicalCase();
		}
	}
		
	private void initSelecTime() {   //根据选择的月份获取查询时间
		// Builds the whole month as text: month 2 of year Y with 28 days gives "Y-2-01 00:00:00"
		// to "Y-2-28 23:59:59", with no zero padding on the month.
		starTime=selectYear+"-"+selectMonth+"-01 00:00:00";
		int dayOfMonth = DateUtils.getDayOfMonth(selectYear, selectMonth);
		endTime=selectYear+"-"+selectMonth+"-"+dayOfMonth+" 23:59:59";
	}
	
	@Override
	public void onClick(View v) {

		if(v==prinerIMG){
			// The year is read back from yearTV, which always holds selectYear; the selected month
			// is kept.
			int selectyear=Integer.valueOf(yearTV.getText().toString())-1;
			if (selectyear<2014) {
				ToastUtil.showShort(getActivity(), "时间太久，查不到了");
				return;
			}
			selectYear=selectyear;
			yearTV.setText(selectYear+"");
			initSelecTime();
			if(type==1){
				ObtainECGData();
			}else if(type==2){
				ObtainMedicalCase();
			}
		}
		
		if(v==nextIMG){
			int selectyear=Integer.valueOf(yearTV.getText().toString())+1;
			// Going past currentYear is refused, with a toast.
			if (selectyear>currentYear) {
				ToastUtil.showShort(getActivity(), "请不要选择未来时间");
				return;
			}
			selectYear=selectyear;
			yearTV.setText(selectYear+"");
			initSelecTime();
			if(type==1){
				ObtainECGData();
			}else if(type==2){
				ObtainMedicalCase();
			}
		}
		
		if(switchNameLyt==v){   
			initPatientAddPopuwindow();
		}
		
		if(v==ecgLyt){  
			// Tapping the active tab returns early, so no duplicate request is made.
			if(type==1){
				return;
			}
			ecgTV.setTextColor(getResources().getColor(R.color.title_back_color));
			ecgLine.setVisibility(View.VISIBLE);
			casehisTV.setTextColor(getResources().getColor(R.color.color_333333));
			casehisLine.setVisibility(View.INVISIBLE);
			type=1;
			detailLV.setAdapter(ecgFileAdapter);
			ObtainECGData();
		}
		
		if(v==casehisLyt){  
			if(type==2){
				return;
			}
			// Account and hhId are read again, since the service may have been opened after the
			// fragment was created.
			regIdCardNo = PreferUtils.getIntance().getIdCardNo();
			hhId = PreferUtils.getIntance().getHHUUid(regIdCardNo);
			ecgTV.setTextColor(getResources().getColor(R.color.color_333333));
			ecgLine.setVisibility(View.INVISIBLE);
			casehisTV.setTextColor(getResources().getColor(R.color.title_back_color));
			casehisLine.setVisibility(View.VISIBLE);
			type=2;
			detailLV.setAdapter(mediCaseAdapter);
			
			// Without an hhId, the empty notice is shown and no request is made.
			if(TextUtils.isEmpty(hhId)){
				noticeTV.setVisibility(View.VISIBLE);
				detailLV.setVisibility(View.GONE);
				ToastUtil.showShort(getActivity(), "您还未开通视频医生服务");
				return;
			}
			ObtainMedicalCase();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only if an HHResult notification arrived since the last reload; the flag is then
		// reset.
		if(requestCode==REQUEST_UPLOAD_ECGDATA){
			if(isUploadECG){
				ObtainECGData();
				isUploadECG=false;
			}
		}
	}
	/**
	 * 弹出框
	 */
	private void initPatientAddPopuwindow() {
		// The popup lists every patient of the account, as wide as the title bar and a quarter of
		// the screen tall: a 1920 px screen gives 480 px.
		List<Patient> allPatients = PatientDao.getInstance(regIdCardNo).getAllPatients();
		DisplayMetrics dm=new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int popHeight = dm.heightPixels/4;
		view = getLayoutInflater().inflate(R.layout.pop_patient,	null);
		pop=new PopupWindow(view,switchNameLyt.getWidth(), popHeight);
		patientListView =(ListView) view.findViewById(R.id.pop_lv);
		patientAdapter=new PatientAdapter(getActivity());
		pop.setFocusable(true);
		// The colour's alpha is 00, so the background is fully transparent.
		pop.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00F8F8F8")));
		
		patientListView.setAdapter(patientAdapter);
		patientAdapter.setNameList(allPatients);
		patientListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Patient patient = (Patient) parent.getItemAtPosition(position);
				if (TextUtils.isEmpty(patient.getNickName())) {
					titleName.setText(patient.getName());
				}else {
					titleName.setText(patient.getNickName());
				}
				selectIdNo=patient.getIdCardNo();
				
				//存进去，下次自动显示
				PreferUtils.getIntance().setSelectedPatid(regIdCardNo, selectIdNo);
				
				// The popup is closed before the current tab reloads for the new patient.
				pop.dismiss();
				if(type==1){
					ObtainECGData();
				}else if(type==2){
					ObtainMedicalCase();
				}
			}
		});
		
		pop.showAsDropDown(switchNameLyt, 0, 6);
	}
	
	AdapterView.OnItemClickListener gridItemLister = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position,long id) {
			// Rapid repeat taps are dropped by the fast-click guard.
			if(!CommUtils.isNotFastClick()){
				return;
			}
			
			monthAdapter.setCurrent(position);
			// The grid position starts at 0, so position 0 is month 1.
			selectMonth=position+1;
			initSelecTime();

			if(type==1){
				ObtainECGData();
			}else if(type==2){
				ObtainMedicalCase();
			}
		}
	};
	 
	private void ObtainECGData(){
		// Offline, only the local records are shown and no request is started.
		if(!CommUtils.isNetWorkConnected(getActivity())){
			ObtainLocalData();
			ToastUtil.showShort(getActivity(), "网络不可用");
			return;
		}
		noticeTV.setVisibility(View.GONE);
		detailLV.setVisibility(View.VISIBLE);
		
		// Old rows are cleared first, so the list never mixes months while loading.
		ecgFileAdapter.clearLists();
		loaDialog.setLoadText("正在获取心电数据");
		loaDialog.show();
		// The pre-increment gives each call a new number; handler compares it with the field to
		// drop replies from earlier calls.
		final int request=++ecgRequest;
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				// If parsing fails, both bounds stay -1 and the request still goes out with them.
				long startMillis=-1,endMillis=-1;
				try {
					startMillis = DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.parse(starTime).getTime();
					endMillis = DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.parse(endTime).getTime();
				} catch (Exception e) {
					e.printStackTrace();
				} 

				AuthToken refreshToken=null;
				try {
					refreshToken = CommUtils.refreshToken();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the refresh fails, the saved account and MD5 of the saved password are used
				// for a new authorization, and a token it returns is stored in the application.
				if (refreshToken==null) {  //如果refreshToken为null则再重新请求
					try {
						refreshToken = NetWorkService.createApi(SelbeTorToken.class,PreferUtils.getIntance().getServerUrl()).authorize(
								NetWorkService.client_credentials,"RegisteredUser",regIdCardNo, MD5Util.md5(PreferUtils.getIntance().getPassword()));
						if (refreshToken!=null) {
							RounDoctorApplication.getInstance().setToken(refreshToken);
						}
					} catch (Exception retryError) {
						retryError.printStackTrace();
					}	
				}
				// A null token makes getAccess_token throw; the catch below turns that into a
				// timeout message.
				try {
					// The list goes to the main thread in the handler message, with the number of
					// this request.
					List<ECGDataPassHelper> ecgDataList = NetWorkService.createLongApi(SelbeTorECGData.class,PreferUtils.getIntance().getServerUrl())
							.getECGDataHelperByIdCard(NetWorkService.bear+refreshToken.getAccess_token(),
									selectIdNo,
									startMillis,
									endMillis,
									-1,
									1000);
					// A null or empty list counts as failure, which leads to the local fallback.
					if (ecgDataList!=null && !ecgDataList.isEmpty()) {
						handler.sendMessage(handler.obtainMessage(OBTAIN_ECGDATA_SUCCESS, request, 0, ecgDataList));
					}else{
						handler.sendMessage(handler.obtainMessage(OBTAIN_ECGDATA_FAILED, request, 0));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The reason comes from the parsed exception; a token error becomes a message
					// asking the user to log in again.
					ResultPassHelper parsException = ParseExcepiton.parsException(e);
					reson = parsException.getValue();
					if ("oauth_token_error".equals(parsException.getValue())) {
						reson="您的登录信息已失效，请退出后重新登录";
					}
					handler.sendMessage(handler.obtainMessage(OBTAIN_ECGDATA_TIMEOUT, request, 0));
				}
			}
		}).start();
	}

	private void ObtainLocalData() {
		// The list is replaced with the local records of the selected patient and month.
		ecgDataList = localDataOfMonth();
		if (ecgDataList!=null && !ecgDataList.isEmpty()) {
			noticeTV.setVisibility(View.GONE);
			detailLV.setVisibility(View.VISIBLE);
			ecgFileAdapter.setList(ecgDataList);
		}else{
			noticeTV.setVisibility(View.VISIBLE);
			detailLV.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The selected patient's records not yet uploaded that were measured in the selected year and
	 * month.
	 */
	private List<ECGDataPassHelper> localDataOfMonth() {
		// Loads the patient's local records, then removes in place, through the iterator, those
		// outside the selected year and month.
		List<ECGDataPassHelper> ecgls=ECGDao.getECGIntance(regIdCardNo).getECGDataHelperByPatId(selectIdNo);
		Calendar calendar=Calendar.getInstance();
		for (Iterator<ECGDataPassHelper> it = ecgls.iterator(); it.hasNext();) {
			calendar.setTime(it.next().getTime());
			// Calendar months start at 0, so a record in March gives 2, plus 1 equals 3, and is
			// kept when selectMonth is 3.
			if (calendar.get(Calendar.YEAR)!=selectYear || calendar.get(Calendar.MONTH)+1!=selectMonth) {
				it.remove();
			}
		}
		return ecgls;
	}

	AdapterView.OnItemClickListener ecgVideoListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
			if(!CommUtils.isNotFastClick()){
				return;
			}
			// The ECG detail is started for a result, so onActivityResult can reload the list when
			// it returns.
			if(type==1){  //跳转心电界面
				ECGDataPassHelper ecgDataPassHelper = (ECGDataPassHelper) parent.getItemAtPosition(position);
				Intent intent=new Intent(getActivity(), ECGFileDetailActivity.class);
				intent.putExtra("ecg", ecgDataPassHelper);
				intent.putExtra("position",position);
				startActivityForResult(intent, REQUEST_UPLOAD_ECGDATA);
			}
			if(type==2){  //跳转病历界面
				HHMedicalRecord mc = (HHMedicalRecord) parent.getItemAtPosition(position);
				Intent intent=new Intent(getActivity(), MediCaseActivity.class);
				// The cases detail screen gets a source marker and the record itself.
				intent.putExtra("type", "home_file"); 
				intent.putExtra("mc", mc); 
				startActivity(intent);
			}
		}
	};

	public void ObtainMedicalCase(){
		
		// Offline, cases have no local fallback; only the empty notice is shown.
		if(!CommUtils.isNetWorkConnected(getActivity())){
			noticeTV.setVisibility(View.VISIBLE);
			detailLV.setVisibility(View.GONE);
			ToastUtil.showShort(getActivity(), "网络不可用");
			return;
		}
		noticeTV.setVisibility(View.GONE);
		detailLV.setVisibility(View.VISIBLE);
		
		mediCaseAdapter.clearLists();
		loaDialog.setLoadText("正在获取病历");
		loaDialog.show();
		final int request=++caseRequest;
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				long startMillis=-1,endMillis=-1;
				try {
					startMillis = DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.parse(starTime).getTime();
					endMillis = DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.parse(endTime).getTime();
				} catch (Exception e) {
					e.printStackTrace();
				} 

				SelbetorHHAccount hHAccount;
				try {
					// There is no retry here: a null token throws and takes the timeout path.
					AuthToken refreshToken = CommUtils.refreshToken();
					hHAccount = NetWorkService.createApi(SelbetorHHAccount.class,PreferUtils.getIntance().getServerUrl());
					List<HHMedicalRecord> medicalRecordList = hHAccount.getMedicalRecordByIdCard(
								NetWorkService.bear+refreshToken.getAccess_token(), 
								selectIdNo,
								startMillis,
								endMillis, 
								hhId);
					
					if(medicalRecordList!=null && !medicalRecordList.isEmpty()){
						Message msg= handler.obtainMessage(OBTAIN_MEDICALLIST_SUCCESS, request, 0);
						msg.obj=medicalRecordList;
						handler.sendMessage(msg);
					}else{
						handler.sendMessage(handler.obtainMessage(OBTAIN_MEDICALLIST_FAILED, request, 0));
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					ResultPassHelper parsException = ParseExcepiton.parsException(e);
					reson = parsException.getValue();
					if ("oauth_token_error".equals(parsException.getValue())) {
						reson="您的登录信息已失效，请退出后重新登录";
					}
					handler.sendMessage(handler.obtainMessage(OBTAIN_MEDICALLIST_TIMEOUT, request, 0));
				}
			}
		}).start();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only HHResult notifications set the flag; the reload waits until the ECG detail screen
		// returns.
		if (data instanceof HHResult) {
			isUploadECG=true;
		}
		
	}

}
