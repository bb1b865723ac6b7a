/*
 * Runs the app's background network and ECG analysis jobs on a five-thread pool, and reports
 * outcomes to the caller's Handler as Messages whose what-code is one of the constants below. Each
 * public method builds a Runnable task, submits it and returns at once; the task makes its
 * blocking calls on a worker thread. Most tasks end by sending one or more messages, often after
 * progress text under 800. Most tasks get an app token through CommUtils.refreshToken and send it
 * as a bearer header to APIs that NetWorkService builds for the server URL. All tasks share the
 * handler, the server URL and id card number read in the constructor, and one PDF helper. Up to
 * five tasks run at once, so their messages can arrive in any order.
 */
package com.selbetor.roundoctor.ecgbtutil;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.selbetor.ecg.jni.analyse.EcgAnalyse;
import com.selbetor.interfaces.inter_third.SelbeTorNalon;
import com.selbetor.model.domain.enumutil.CompanySettingConstant;
import com.selbetor.model.domain.enumutil.HHGiftCardTransacStatus;
import com.selbetor.model.domain.model.AuthToken;
import com.selbetor.model.domain.model.CompanySetting;
import com.selbetor.model.domain.model.ECGData;
import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.HHData;
import com.selbetor.model.domain.model.HHFamilyMember;
import com.selbetor.model.domain.model.HHGiftCardTransaction;
import com.selbetor.model.domain.model.HHResult;
import com.selbetor.model.domain.model.Patient;
import com.selbetor.model.domain.model.RegisteredUser;
import com.selbetor.model.domain.model.ResultPassHelper;
import com.selbetor.model.domain.model.ThirdAgency;
import com.selbetor.model.domain.nalon.AnalysisRestingEcgsRequest;
import com.selbetor.model.domain.nalon.ClientTokenRequest;
import com.selbetor.model.domain.nalon.MeasuredValue;
import com.selbetor.model.domain.nalon.TokenResult;
import com.selbetor.model.interfaces.inter_other.SelbeTorCompanySet;
import com.selbetor.model.interfaces.inter_other.SelbeTorECGData;
import com.selbetor.model.interfaces.inter_other.SelbeTorThirdAgency;
import com.selbetor.model.interfaces.inter_other.SelbeTorToken;
import com.selbetor.model.interfaces.inter_register.SelbeTorRegisteredUser;
import com.selbetor.model.interfaces.inter_third.SelbetorHHAccount;
import com.selbetor.model.util.DataUtil;
import com.selbetor.model.util.DateUtils;
import com.selbetor.model.util.FileUtil;
import com.selbetor.model.util.MD5Util;
import com.selbetor.model.util.NetWorkService;
import com.selbetor.model.util.ParseRetrofitError;
import com.selbetor.model.util.StringUtil;
import com.selbetor.model.util.ZipUtil;
import com.selbetor.roundoctor.RounDoctorApplication;
import com.selbetor.roundoctor.dao.AppNotificationMessageDao;
import com.selbetor.roundoctor.dao.HHFamliyMemberDao;
import com.selbetor.roundoctor.dao.RegisterUserDao;
import com.selbetor.roundoctor.service.BaseNotifyObserver;
import com.selbetor.roundoctor.utils.CheckSumBuilder;
import com.selbetor.roundoctor.utils.CommUtils;
import com.selbetor.roundoctor.utils.PDFUtils2Device;
import com.selbetor.roundoctor.utils.ParseExcepiton;
import com.selbetor.roundoctor.utils.PreferUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ExecutorThreadUtils {
	// 线程池    
	private ExecutorService executorService;  
	/**
	 * Receives every result and progress message; Android delivers them on the thread of this
	 * handler's looper, not on the worker thread.
	 */
	private Handler handler;
	/**
	 * Base URL for most APIs here. RefreshTask and the token and upload steps of UploadECGDataTask
	 * read the URL from preferences instead, while the upload's clock read and later calls use
	 * this field.
	 */
	private String serverURL;
	/**
	 * Keys the per-user DAOs and preference entries in ReceivePackageTask and the upload's
	 * family-member lookup, and is the login id when the upload signs in again.
	 */
	private String idCardNo;
	/**
	 * Message what-codes. Each value in this class is distinct, because one handler receives them
	 * all and tells them apart only by this number.
	 */
	private final int SAVE_PDFXML_FILE = 897;
	private final int SHOW_PROGRESS_DIALOG = 800;
	private final int SAVE_DATA_DISTURB = 810;
	private final int SEND_HH_ECGDATA_SUCCESS = 802;
	private final int SEND_HH_ECGDATA_FAILED = 801;
	//是否体验过微视
	private final int  CHECK_VIDEODOCTOR_SUCCESS = 6000; 
	private final int  CHECK_VIDEODOCTOR_FAILED = 6004; 
	//获得视频套餐数量
	private final int OBTAIN_GIFT_HHCARD_SUCCESS = 1900;
	private final int OBTAIN_GIFT_HHCARD_FAILED = 1901;
	//解绑
	private final int UNBIND_DEVICE_FAILED = 400;
	private final int UNBIND_DEVICE_SUCCESS = 200;
	
	//心电数据上传
	private final int UPLOAD_ECGDATA_FAILED = 410;
	private final int UPLOAD_ECGDATA_SUCCESS = 210;
	private final int UPLOAD_ECGDATA_SERVERID = 211;
	//获得分享谈话的规则
	private final int OBTAIN_SHARERULE_SUCCESS = 209;
	private final int OBTAIN_SHARERULE_FAILED = 208;
	//接收套餐
	private final int RECEIVE_PACKAGE_FAILED = 207;
	private final int RECEIVE_PACKAGE_SUCCESS = 206;
	//应用套餐
	private final int APPLY_PACKAGE_FAILED = 205;
	private final int APPLY_PACKAGE_SUCCESS = 204;
	
	//refresh
	private final int REFRESH_TIMEOUT = 13;
	private final int REFRESH_AUTHERROR = 14;
	
	private final String TAG = "TAG";
	/**
	 * Created once and shared by every AutoTask run.
	 */
	private PDFUtils2Device pdfUtils;
	public  ExecutorThreadUtils  instance;

	


	/***
	 * 构造函数
	 */
	public ExecutorThreadUtils(Handler handler){
		 // Five worker threads; further submitted tasks wait in the pool's queue. An idle worker
		 // ends after a minute, so an instance that is let go leaves no threads behind. The server
		 // URL and id card number are read once here. Tasks that read preferences again see later
		 // changes; the others do not.
		 ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 5, 60L, TimeUnit.SECONDS,
				 new LinkedBlockingQueue<Runnable>());
		 pool.allowCoreThreadTimeOut(true);
		 executorService = pool;
		this.handler = handler;
		serverURL = PreferUtils.getIntance().getServerUrl();
		idCardNo = PreferUtils.getIntance().getIdCardNo();
		pdfUtils = new PDFUtils2Device();
		
	}

	
	/***
	 * 开始心电数据分析任务
	 */
	public void startAutoTask(Map<String,Object> map){
		// The task keeps the caller's map by reference and reads it later on a worker thread.
		AutoTask task = new AutoTask(map);
		executorService.submit(task); 
	}
	
	
	/***
	 * 分析心电数据并保存为XML和PDF文件
	 */
	public class AutoTask implements Runnable{
		private Map<String,Object> map;
		
		public AutoTask(Map<String, Object> map) {
			super();
			this.map = map;
		}


		/**
		 * Runs the native analysis on the twelve leads, then writes an XML file and a PDF from the
		 * results and sends the XML path under 897. An analysis result of 1 sends 810 and stops
		 * before any file is written. Progress text goes out under 800 before each stage.
		 */
		public void run(){
			
			
			Message message = handler.obtainMessage(SHOW_PROGRESS_DIALOG);
			message.obj = "正在分析心电数据...";
			handler.sendMessage(message);
			
			// Patient fields come from the logged-in app user, not from the map. The user's id
			// card number also gives the gender and age written below.
			RegisteredUser registeredUser = RounDoctorApplication.getInstance().getRegisterUser();
			//接受ecg 数据对象传过来的 数据
			@SuppressWarnings("unchecked")
			List<ECGDataBuffer> ecgDataBuffer = (List<ECGDataBuffer>) map.get("ecgDataBuffer");
			int[] dataBuffer = (int[]) map.get("paceBuffer");
			int[] paceBuffer = (int[]) map.get("paceBuffer");
			
			String Gain = (String) map.get("Gain");
			String Speed = (String) map.get("Speed");
			String FilterBase = (String) map.get("FilterBase");
			String FilterMC = (String) map.get("FilterMC");
			String FilterAC = (String) map.get("FilterAC");
			// The map must hold Integer values under waveGain, waveSpeed, waveSingleDisplay_Switch
			// and filterOffset; a missing value throws when it is unboxed to int.
			int waveGain = (int)map.get("waveGain");
			int waveSpeed = (int)map.get("waveSpeed");
			int waveSingleDisplaySwitch = (int)map.get("waveSingleDisplay_Switch");
			int filterOffset = (int) map.get("filterOffset");
			Map<String,Map<String,String>> xmlData = new HashMap<String, Map<String,String>>();
			Map<String,String> patientInfo = new HashMap<String, String>();
			Map<String,String> analyseParams = new HashMap<String, String>();
			// Flattens the per-lead buffers into the single int array the analysis reads.
			int[] IntDatas = StringUtil.getEcgDataINTs(ecgDataBuffer);
			//创建心电分析类 
			EcgAnalyse ecgAnalyse = new EcgAnalyse();
			// The result arrays are allocated before the call and read back after it: three axis
			// values and twelve result entries.
			ecgAnalyse.Axis = new int[3];
			ecgAnalyse.ecgResult = new int[12];
			// The library is given 10485.76 as its scale; the third-party request below uses the
			// same figure as counts per mV.
			ecgAnalyse.initEcgAnalyseLib(10485.76F);
			 // The 12 matches the twelve lead buffers; a return of 1 is handled as a disturbed
			 // recording.
			 int re = ecgAnalyse.analyseEcgData(ecgAnalyse,IntDatas, 5000, 12, dataBuffer, dataBuffer.length, filterOffset);
			 if(re == 1){
				 handler.sendEmptyMessage(SAVE_DATA_DISTURB);
				 return;
			 }
			
			 int[] Axis = ecgAnalyse.Axis;
			  int[] ecgResult = ecgAnalyse.ecgResult;
			  int typeEcg = ecgAnalyse.typeEcg;
			  // The library version is stored in preferences and also written into the analysis
			  // parameters as AnalysesVersion.
			  float ecgDllVersion = ecgAnalyse.getEcgDllVersion();
			  PreferUtils.getIntance().setAnalyseVersion(String.valueOf(ecgDllVersion));
		      // Turns the ECG type and the twelve result entries into the automatic result text
		      // stored under Auto_Result.
		      String ECGDataResult=ECGData_Analyse.analyseECGDataResult(typeEcg, ecgResult);
		
		      String HeartRate = String.valueOf(ecgAnalyse.HR);
		      String PRInterval = String.valueOf(ecgAnalyse.PR);
		      String QRSDuration = String.valueOf(ecgAnalyse.QRS);
		      String QTD = String.valueOf(ecgAnalyse.QT);
		      String QTC = String.valueOf(ecgAnalyse.QTc);
		      String RRInterval = String.valueOf(ecgAnalyse.RR);
		      // RV5 and SV1 arrive as integers and are divided by 1000. RV5SV1 adds their
		      // magnitudes: raw 1500 and -800 give 1.5 and -0.8, and 1.5 + 0.8 gives about 2.3.
		      float rv5 = (float)ecgAnalyse.RV5 / 1000;
		      String RV5 = String.valueOf(rv5);
		      float sv1 = (float)ecgAnalyse.SV1  / 1000;
		      String SV1 = String.valueOf(sv1);
		      String RV5_SV1 = String.valueOf(Math.abs(rv5)+Math.abs(sv1));
		      String PAxis = String.valueOf(Axis[0]);
		      String QRSAxis = String.valueOf(Axis[1]);
		      String TAxis = String.valueOf(Axis[2]);
		     
		      Message msg = handler.obtainMessage(SHOW_PROGRESS_DIALOG);
				msg.obj = "正在保存数据，请稍候...";
				handler.sendMessage(msg);
		      
		      analyseParams.put("HeartRate",HeartRate);
		      analyseParams.put("PRInterval",PRInterval);
		      analyseParams.put("RRInterval",RRInterval);
		      analyseParams.put("QRSDuration",QRSDuration);
		      analyseParams.put("QTD",QTD);
		      analyseParams.put("QTC",QTC);
		      analyseParams.put("RV5",RV5);
		      analyseParams.put("SV1",SV1);
		      analyseParams.put("RV5SV1",RV5_SV1);
		      analyseParams.put("PAxis",PAxis);
		      analyseParams.put("QRSAxis",QRSAxis);
		      analyseParams.put("TAxis",TAxis);
		      analyseParams.put("Auto_Result",ECGDataResult);
		      analyseParams.put("Gain",Gain);
		      analyseParams.put("Speed",Speed);
		      analyseParams.put("FilterBase",FilterBase);
		      analyseParams.put("FilterMC",FilterMC);
		      analyseParams.put("FilterAC",FilterAC);
		      analyseParams.put("AnalysesVersion",String.valueOf(ecgDllVersion));
		      patientInfo.put("Name", registeredUser.getName());
		      patientInfo.put("ID",registeredUser.getIdCardNo());
		      patientInfo.put("Gender", ""+StringUtil.getIntGender(registeredUser.getIdCardNo()));
		      patientInfo.put("AGE",""+ StringUtil.getAgeByBirthDay(registeredUser.getIdCardNo()));
		      // The check time is the save time in epoch milliseconds, not the time of the
		      // recording.
		      patientInfo.put("ecg_checktime",String.valueOf(System.currentTimeMillis()));
		      
		      // The XML has two sections, patient info and analysis parameters, and the PDF reuses
		      // the same map.
		      xmlData.put("ECG_PATIENT_INFO", patientInfo);
		      xmlData.put("ECG_ANALYSE_PARAM", analyseParams);
		      //12个导联数据
		      Map<String,List<Integer>> intDatas = StringUtil.praseIntData(ecgDataBuffer);
		      //12个导联数据字符串
		      Map<String,StringBuffer> strIntDatas =  StringUtil.praseIntDataToString(ecgDataBuffer);
		      //保存到xml文件
		      String xmlFilePath = FileUtil.saveToXMLFile(xmlData,strIntDatas);
		      
		      //保存到PDF文件
		      Message msgPdf = handler.obtainMessage(SHOW_PROGRESS_DIALOG);
			  msgPdf.obj = "正在保存PDF文件，请稍候...";
			  handler.sendMessage(msgPdf);
		      // Draws from the same xmlData as the XML file, plus the per-lead integers and the
		      // three display settings taken from the map.
		      pdfUtils.savePDF(RounDoctorApplication.getInstance(), xmlData, intDatas, waveGain, waveSpeed,waveSingleDisplaySwitch);
		    
		      //发送消息给客户端
		      Message xmlmsg = handler.obtainMessage(SAVE_PDFXML_FILE);
				// obj is the XML file path returned by saveToXMLFile.
				xmlmsg.obj = xmlFilePath;
				handler.sendMessage(xmlmsg);
			
		}
	}
	
	
	
	/**
	 * <pre>
	 * 功能：检测视频医生账户是否过期
	 * 参数：
	 * </pre>
	 */
	public void checkVideoDoctor() {
		executorService.submit(new CHeckVideoDoctorTask());
	}

	/**
	 * Sends 6000 with the server's value as an Integer, or 6004 with text to show.
	 */
	private class CHeckVideoDoctorTask implements Runnable {
		@Override
		public void run() {
			try {
				AuthToken token = CommUtils.refreshToken();
				SelbetorHHAccount hhAccount = NetWorkService.createApi(SelbetorHHAccount.class, serverURL);
				// Reads the id card number from preferences at run time; this local hides the
				// field read in the constructor.
				String idCardNo = PreferUtils.getIntance().getIdCardNo();
				ResultPassHelper result = hhAccount.checkYuanyuanAccountExpiration(NetWorkService.bear
						+ token.getAccess_token(), idCardNo);
				// A null reply sends network-error text. A name other than success sends the
				// server's value as the reason.
				if (result == null) {
					Message msg = handler.obtainMessage(CHECK_VIDEODOCTOR_FAILED);
					msg.obj = "网络错误，请稍候重试！";
					handler.sendMessage(msg);
				} else if (!"success".equals(result.getName())) {
					Message msg = handler.obtainMessage(CHECK_VIDEODOCTOR_FAILED);
					msg.obj = result.getValue();
					handler.sendMessage(msg);
				} else {
					Message msg = handler.obtainMessage(CHECK_VIDEODOCTOR_SUCCESS);
					// The success value must parse as an integer; otherwise the
					// NumberFormatException is caught below and reported as 6004.
					msg.obj = Integer.valueOf(result.getValue());
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// ParseExcepiton turns any exception into a helper whose value is the text sent
				// with 6004.
				ResultPassHelper helper = ParseExcepiton.parsException(e);
				Message msg = handler.obtainMessage(CHECK_VIDEODOCTOR_FAILED);
				msg.obj = helper.getValue();
				handler.sendMessage(msg);
			}
			
		}
		
	}
	
	
	
	/**
	 * psd is the plain password; the task hashes it with MD5Util.md5 before sending it.
	 */
	public void refreshTask(String id,String psd){
		executorService.submit(new RefreshTask(id,psd));
	}
	
	/**
	 * Logs in again with id and password. It stores the token, loads the user and, when the user is
	 * found, starts the chat login. A null token ends the task without any message.
	 */
	class RefreshTask implements Runnable{
		private String userId;
		private String psd;
		/**
		 * Read when the task is built, not when it runs.
		 */
		private String serverUrl;   

		public RefreshTask(String userId, String psd) {
			super();
			this.userId = userId;
			this.psd = psd;
			this.serverUrl = PreferUtils.getIntance().getServerUrl();
		}

		public void run(){
            try {
				// Signs in with the client-credentials constant, the RegisteredUser type, the id
				// and the hashed password.
				AuthToken token = NetWorkService.createApi(SelbeTorToken.class, serverUrl).authorize(
						NetWorkService.client_credentials, "RegisteredUser", userId, MD5Util.md5(psd));
				if (token == null) {
					return;
				}
				// Stored before the user lookup, so later calls get the new token even if the
				// lookup fails.
				RounDoctorApplication.getInstance().setToken(token);
				// A checkIdType result of 1 looks the user up by cell phone; any other result
				// looks it up by registered-user id.
				int flag = DataUtil.checkIdType(userId);
				RegisteredUser user = null;
				if (flag == 1) {
					user = NetWorkService.createLongApi(SelbeTorRegisteredUser.class, serverUrl).getByCellPhoneInConsumer(
							NetWorkService.bear + token.getAccess_token(), userId);
				} else {
					user = NetWorkService.createLongApi(SelbeTorRegisteredUser.class, serverUrl).getRegisteredUser(
							NetWorkService.bear + token.getAccess_token(), userId);
				}
				if (user != null) {
					RounDoctorApplication.getInstance().setRegisterUser(user);
					// Chat login runs asynchronously, and its results go to emCallBack. It only
					// starts when the user was found.
					EMChatManager.getInstance().login(user.getEasemobUserName(),user.getEasemobPassword(),emCallBack);
				}

			} catch (Exception e) {
				e.printStackTrace();
				// ParseRetrofitError maps the exception to a helper whose value is matched below.
				ResultPassHelper helper = ParseRetrofitError.parse(e);
                // Only the auth errors (invalid_client, unauthorized_client) and timeout reach the
                // handler and the notify observer. Other errors are only printed.
                if("invalid_client".equals(helper.getValue())||"unauthorized_client".equals(helper.getValue())){
					handler.sendEmptyMessage(REFRESH_AUTHERROR);
					BaseNotifyObserver.getInstance().setAppResultPassHelper(helper);
				}
				if("timeout".equals(helper.getValue())){
					handler.sendEmptyMessage(REFRESH_TIMEOUT);
					BaseNotifyObserver.getInstance().setAppResultPassHelper(helper);
				}
				
			}
			
			
		}
	}
	
	

	/**
	 * Callback for the chat login started in RefreshTask; only the progress status text is
	 * printed.
	 */
	EMCallBack emCallBack = new EMCallBack() { 
		@Override
		public void onSuccess() {
			 
		}

		@Override
		public void onProgress(int progress, String status) {
			 System.out.println("环信登录："+status);
		}

		@Override
		public void onError(int code, String message) {
		
		}
	};
	
	
	
	/**
	 * <pre>
	 * 功能：免费领取我的视频医生套餐的数量
	 * 参数：
	 *    （string）phoneNum：该用户的手机号
	 * </pre>
	 */
	public void obtainGift(String phoneNum) {
		executorService.submit(new ObtainGiftTask(phoneNum));
	}

	/**
	 * Counts the pending gift transactions for a phone number. It sends 1900 with the count as an
	 * Integer, or 1901 with no obj when the list is null or empty or a call throws.
	 */
	class ObtainGiftTask implements Runnable {
		private String myPhoneNum;

		public ObtainGiftTask(String myPhoneNum) {
			this.myPhoneNum = myPhoneNum;
		}

		@Override
		public void run() {
			try {
				AuthToken token = CommUtils.refreshToken();
				SelbetorHHAccount hhAccount = NetWorkService.createApi(SelbetorHHAccount.class, serverURL);
				// Only the phone number and the pendingGift status are given; the null arguments
				// are passed as they are.
				List<HHGiftCardTransaction> hhGiftCardTransactions = hhAccount.queryHHGiftCardTransaction(
						NetWorkService.bear + token.getAccess_token(), null, myPhoneNum,
						HHGiftCardTransacStatus.pendingGift, null, null);
				if (hhGiftCardTransactions == null || hhGiftCardTransactions.isEmpty()) {
					handler.sendEmptyMessage(OBTAIN_GIFT_HHCARD_FAILED);
				} else {
					Message msg = handler.obtainMessage(OBTAIN_GIFT_HHCARD_SUCCESS);
					msg.obj = hhGiftCardTransactions.size();
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				 
				e.printStackTrace();
				handler.sendEmptyMessage(OBTAIN_GIFT_HHCARD_FAILED);
			}

		}
	}
	
	
	/**
	 * <pre>
	 * 功能：注销手机设备
	 * 参数：
	 * </pre>
	 */
	public void unBinDevice(){
	      executorService.submit(new UnBinDeviceTask());
	  }

	
	/**
	 * 解绑 task
	 */
	class UnBinDeviceTask implements Runnable {

		@Override
		public void run() {
			
			 try { 
				 // The id card number is read from preferences at run time. It is passed both as
				 // the user and as the last argument, along with a fixed reason text.
				 String userNo = PreferUtils.getIntance().getIdCardNo();
				 AuthToken token = CommUtils.refreshToken();
			      SelbeTorRegisteredUser registeredUser = NetWorkService.createApi(SelbeTorRegisteredUser.class, serverURL);
				 ResultPassHelper resultPassHelper = registeredUser.unbindDevice(NetWorkService.bear+token.getAccess_token(), userNo, "用户主动解绑", userNo);
				// A null reply, a name other than success or any exception sends 400 with no obj;
				// only success sends 200.
				if(resultPassHelper==null){
					handler.sendEmptyMessage(UNBIND_DEVICE_FAILED);
				}else{
					if(!"success".equals(resultPassHelper.getName())){
						handler.sendEmptyMessage(UNBIND_DEVICE_FAILED);
					}else{
						handler.sendEmptyMessage(UNBIND_DEVICE_SUCCESS);
					}
				}
			} catch (Exception e) {
				 
			   	e.printStackTrace();
			   	handler.sendEmptyMessage(UNBIND_DEVICE_FAILED);
			}   
			
		}
		
	}
	
	
	
	/**
	 * <pre>
	 * 功能：上传心电数据
	 * 参数：
	 *    ecgData 心电实体对象
	 *     patient 病人
	 * </pre>
	 */
	public void uploadECGData(ECGData ecgData,Patient patient){
		executorService.submit(new UploadECGDataTask(ecgData,patient));
	}

	
	/**
	 * 上传心电数据 task
	 */
	private class UploadECGDataTask implements Runnable {
		private ECGData ecgData;// 数据
		private Patient patient;
		/**
		 * Taken from the linked family member when one is found, and used as the user token in the
		 * second-phase send.
		 */
		private String userToken;

		public UploadECGDataTask(ECGData ecgData, Patient patient) {
			this.ecgData = ecgData;
			this.patient = patient;
		}

		/**
		 * Uploads the ECG to the app server, then, when the patient is a linked family member,
		 * sends a viewing link to the video service. Once the server save succeeds, every outcome
		 * is sent as 210, even a failed sync, and the helper's value tells the cases apart. 410
		 * means the server save itself failed.
		 */
		@Override
		public void run() {
			// 第一步 刷新token
			AuthToken token = null;
			try {
				// A failed refresh is only logged here; step two tries again with the stored
				// password.
				token = CommUtils.refreshToken();
			} catch (Exception e) {
				e.printStackTrace();
				StringUtil.writeException(e, "ecgdata upload refreshtoken");
			}

			// 第二步 刷新token 失败通过idcardNo 和密码重新获取token
			if (token == null) {
				try {
					String secretKey = NetWorkService.client_credentials;// 固定

					// Uses the id card number captured when the outer object was built, and the
					// password read from preferences now.
					String userNo = ExecutorThreadUtils.this.idCardNo;// 用户的名字 idcardNo

					SelbeTorToken tk = NetWorkService.createApi(SelbeTorToken.class,PreferUtils.getIntance().getServerUrl());
					String Psd = PreferUtils.getIntance().getPassword();

					token = tk.authorize(secretKey, "RegisteredUser", userNo, MD5Util.md5(Psd));
					if (token != null) {
						RounDoctorApplication.getInstance().setToken(token);// 一旦生成，刷新缓存
					}
				} catch (Exception e) {
					e.printStackTrace();

					StringUtil.writeException(e, "ecgdata upload regain token by idcardno and psd ");

				}
			}

			// 第三步 发送心电数据到服务器
			ResultPassHelper resultHelper = null;
			try {
				// Uses the token from step one or two. If the first reply is null or not success,
				// the create call is made once more, so at most two requests go out.
				SelbeTorECGData ecgD = NetWorkService.createByteLongApi(SelbeTorECGData.class,
						PreferUtils.getIntance().getServerUrl());

				resultHelper = ecgD.createECGData(NetWorkService.bear + token.getAccess_token(), ecgData);

				Log.e(TAG, "心电数据上传一次");

				if (resultHelper == null || !"success".equals(resultHelper.getName())) {
					resultHelper = ecgD.createECGData(NetWorkService.bear + token.getAccess_token(), ecgData);
					Log.e(TAG, "心电数据上传二次");
				}

			} catch (Exception e1) {
				e1.printStackTrace();

				StringUtil.writeException(e1, "ecgdata upload use createECGData interface ");

				ResultPassHelper resultHelper1 = ParseExcepiton.parsException(e1);
				// This reason is replaced by connection-timeout text before it is shown.
				if ("oauth_token_error".equals(resultHelper1.getValue())) {
					resultHelper1.setValue("网络连接超时");
				}

				Message msg1 = handler.obtainMessage(UPLOAD_ECGDATA_FAILED);
				msg1.obj = resultHelper1;
				handler.sendMessage(msg1);

				return;
			}

		
			// After both tries, a null reply gets a default error helper, and a non-success reply
			// keeps its value or gets the same default text when the value is empty.
			if (resultHelper == null) {
				ResultPassHelper result = new ResultPassHelper();
				result.setName("error");
				result.setValue("心电数据上传失败，请稍候重试");
				Message msg = handler.obtainMessage(UPLOAD_ECGDATA_FAILED);
				msg.obj = result;
				handler.sendMessage(msg);
				return;
			} else if (!"success".equals(resultHelper.getName())) {
				if (TextUtils.isEmpty(resultHelper.getValue())) {
					resultHelper.setValue("心电数据上传失败，请稍候重试");
				}
				Message msg = handler.obtainMessage(UPLOAD_ECGDATA_FAILED);
				msg.obj = resultHelper;

				handler.sendMessage(msg);
				return;
			}
			// The success value is the server's ECG id. It is set on ecgData before the link below
			// is built, because the link reads getId().
			ecgData.setId(Long.valueOf(resultHelper.getValue()));
			// 211 carries the id as a String and is sent before the final 210.
			handler.obtainMessage(UPLOAD_ECGDATA_SERVERID, resultHelper.getValue()).sendToTarget();

			// 第四步 根据用户身份证号码 查询该家庭成员
			HHFamliyMemberDao hhDao = HHFamliyMemberDao.getInstance(idCardNo);

			// The lookup uses the patient's id card number within the DAO of the logged-in user.
			// No member means no sync and an immediate 210.
			HHFamilyMember hhFamilyMember = hhDao.getHHFamilyMemberById(patient.getIdCardNo());

			if (hhFamilyMember == null) {
				Message msg = handler.obtainMessage(UPLOAD_ECGDATA_SUCCESS);
				msg.obj = resultHelper;
				handler.sendMessage(msg);
				return;
			}

			userToken = hhFamilyMember.getHhUserToken();

			try {
				// 取网络时间用于生成签名
				URL url = new URL(serverURL);  
                URLConnection uc = url.openConnection();  
                uc.connect();
                long responsetime = uc.getDate();
                
				// A fresh token for the agency query and the later log calls.
				token = CommUtils.refreshToken();

				// 查询和缓视频的第三方机构信息
				SelbeTorThirdAgency thirdAgency = NetWorkService.createApi(SelbeTorThirdAgency.class, serverURL);
				List<ThirdAgency> agencies = thirdAgency.query(NetWorkService.bear + token.getAccess_token(), "和缓视频");
				// Only the first agency is used. With no agency record, the task sends 210 with
				// the server's helper and sends nothing to the video service.
				if (agencies == null || agencies.isEmpty() || agencies.get(0) == null) {
					Message msg = handler.obtainMessage(UPLOAD_ECGDATA_SUCCESS);
					msg.obj = resultHelper;
					handler.sendMessage(msg);
					return;
				}
				ThirdAgency agency = agencies.get(0);

				String clientId = agency.getClientId();
				String inKey = agency.getInKey();
				// Ordinal 0 gives 男 and any other ordinal gives 女.
				Integer gender = patient.getGender().ordinal();
				String sex = gender == 0 ? "男" : "女";
				String patientName = patient.getName();
				String id = patient.getIdCardNo();
				Date date = patient.getDateOfBirth();
				String dateBirth = DateUtils.sdf_yyyy_MM_dd.format(date);
            
				// 发送心电图网址
				String ecgUrl = CommUtils.ecg_send_hhhost + CommUtils.ecg_send_hhurl + "?ecgNo="
						+ ecgData.getId() + "&clientId=" + clientId + "&inKey=" + inKey + "&name="
						+ DataUtil.urlEncode(patientName) + "&id=" + id + "&gender=" + DataUtil.urlEncode(sex)
						+ "&dateBirth=" + DataUtil.urlEncode(dateBirth);
				Log.e("TAG", ecgUrl);
				
				HHData hhData = new HHData();
				hhData.setEcgUrl(ecgUrl);
				hhData.setHr(String.valueOf(ecgData.getHeartRate()));
				hhData.setCreateTime(DateUtils.sdf_yyyy_MM_dd_HH_mm_ss.format(ecgData.getTime()));
				
				SelbetorHHAccount hhApi = NetWorkService.createHHByteLongApi(SelbetorHHAccount.class, CommUtils.hh_url);


				// Both values come from the same server time. For example, 123456789 ms gives
				// createTime 123456 in seconds and nonce 123456789. The retry reuses them and the
				// same signature.
				String createTime =  String.valueOf(responsetime/1000);
				String nonce  = String.valueOf(responsetime);
				
				
                // The checksum combines the app secret with nonce and createTime, and all three
                // are passed with the send call.
                String signature = CheckSumBuilder.getCheckSum(CommUtils.hh_appSecret,nonce,createTime);
                
				HHResult result = hhApi.sendECGData2HH(nonce,createTime,signature,userToken, CommUtils.hh_sdkProductId, hhData);

				if(result!=null){
					// Each attempt's message and status are appended to a log file named after the
					// current day.
					StringUtil.writLog2File("selbetor_hh+"+DateUtils.sdf_yyyy_MM_dd.format(new Date())+".log", "\n\n 第一次心电图发送视频医生结果: "+result.getMessage()
							+"  status: "+result.getStatus()+"   "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss_S.format(new Date()));
				}else{
                  StringUtil.writLog2File("selbetor_hh+"+DateUtils.sdf_yyyy_MM_dd.format(new Date())+".log", "\n\n 第一次心电图发送视频医生结果为 null   "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss_S.format(new Date()));
				}
				
				
				// One retry when the reply is null or its status is not 200.
				if (result == null|| result.getStatus() !=200) {
					 
					 result = hhApi.sendECGData2HH(nonce,createTime,signature,userToken, CommUtils.hh_sdkProductId, hhData);
					 if(result!=null){
							StringUtil.writLog2File("selbetor_hh+"+DateUtils.sdf_yyyy_MM_dd.format(new Date())+".log", "\n\n 第二次心电图发送视频医生结果: "+result.getMessage()
									+"  status: "+result.getStatus()+"   "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss_S.format(new Date()));
						}else{
		                  StringUtil.writLog2File("selbetor_hh+"+DateUtils.sdf_yyyy_MM_dd.format(new Date())+".log", "\n\n 第二次心电图发送视频医生结果为null   "+DateUtils.sdf_yyyyMMddHHmmss.format(new Date())+"   "+DateUtils.sdf_yyyy_MM_dd_HH_mm_ss_S.format(new Date()));
						}

				}

	
				// Reports the outcome to the app server inside its own try, so a failure here does
				// not change what the handler receives.
				try {
					SelbetorHHAccount hhAccount = NetWorkService.createApi(SelbetorHHAccount.class, serverURL);
					String msg = "ECGData Url upload to HH:"+result.getStatus() + " msg:" + result.getMessage() + " url:" + ecgUrl;
					hhAccount.logUploadUrlToHH(NetWorkService.bear +token.getAccess_token(),msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
				

				// A failed sync still reports 210, with a helper named success whose value says
				// the sync failed, because the ECG is already saved on the server.
				if (result == null|| result.getStatus() !=200) {
					Message msg1 = handler.obtainMessage(UPLOAD_ECGDATA_SUCCESS);
					msg1.obj = new ResultPassHelper().setProps("success", "心电图同步到视频医生失败");
					handler.sendMessage(msg1);
					return;

				} else {
					Log.e(TAG, " " + result.getStatus() + "   "
							+ result.getMessage());
				}
			} catch (Exception e1) {
				// Any exception in the sync phase is logged to the app server when possible and
				// reported like a failed sync.
				e1.printStackTrace();
				try {
					SelbetorHHAccount hhAccount = NetWorkService.createApi(SelbetorHHAccount.class, serverURL);
					hhAccount.logUploadUrlToHH(NetWorkService.bear +token.getAccess_token(),"ECGData Url upload to HH:Failed="+e1.getLocalizedMessage());
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg1 = handler.obtainMessage(UPLOAD_ECGDATA_SUCCESS);
				msg1.obj = new ResultPassHelper().setProps("success", "心电图同步到视频医生失败");
				handler.sendMessage(msg1);
				return;
			}

			// Full success sends 210 with the server's helper, whose value is the ECG id.
			Message msg1 = handler.obtainMessage(UPLOAD_ECGDATA_SUCCESS);
			msg1.obj = resultHelper;
			handler.sendMessage(msg1);

		}
	
		

	}
	
	
	/**
	 * <pre>
	 * 功能：获得分享谈话的规则
	 * 参数：
	 * </pre>
	 */
	public void ObtainShareRule(){
	    executorService.submit(new ShareRuleTask());
	}
	
	
	/**
	 * Fetches the company setting for the sharing rule and stores its note in preferences before
	 * sending the note as 209. A null setting sends nothing, and an exception sends 208.
	 */
	class ShareRuleTask implements Runnable{

		 @Override
		public void run() {
			 try {
			    
		        //  1、获取token
				AuthToken authToken = CommUtils.refreshToken();
				
				//  2、获取分享规则
				 String settingName = CompanySettingConstant.yySharingRule.name();
			     CompanySetting companySetting =	NetWorkService.createApi(SelbeTorCompanySet.class, serverURL).getByShortName(NetWorkService.bear+authToken.getAccess_token(),settingName );
			     if(companySetting!=null){
			     PreferUtils.getIntance().setShareRule(companySetting.getNote());
		         Message msg =  handler.obtainMessage(OBTAIN_SHARERULE_SUCCESS);
		         msg.obj = companySetting.getNote();
		         handler.sendMessage(msg); 
			     }
			     
			} catch (Exception e) {
			    e.printStackTrace();
				handler.sendEmptyMessage(OBTAIN_SHARERULE_FAILED);
			}
			 
			
		}
		
	}
	
	

	
	
	/**
	 * 接受礼物 
	 */
	
	public void receivePackage(){
		executorService.submit(new ReceivePackageTask());
	}
	
	
	
     /**
      * 
      * <pre>
	 * 功能：接收赠送给我的视频医生套餐
	 * </pre>
      */
	
	 class ReceivePackageTask implements Runnable{

			/**
			 * Accepts the pending gift cards for the user's phone. With no stored uuid for this id
			 * card number and exactly one gift, it accepts the gift, applies it and reloads the
			 * account. Otherwise it accepts each gift and reports how many failed.
			 */
			@Override
			public void run() {
				//1.获取token 
				 AuthToken token = null;
				try {
					token = CommUtils.refreshToken();
					//2.根据手机号查询待接收的礼物
					String myPhoneNum = "";
					RegisteredUser hhRegisteredUser = 	RounDoctorApplication.getInstance().getRegisterUser();
					if(hhRegisteredUser==null){
						RegisterUserDao dao = RegisterUserDao.getInstance(idCardNo);
						hhRegisteredUser = dao.getIdCardNo(idCardNo);
					}
					//如果还为null 说明在本地数据库里也没找到注册用户 绝对是没注册用户信息
					if(hhRegisteredUser!=null){
						myPhoneNum = hhRegisteredUser.getCellPhone();
					}
					 
					SelbetorHHAccount hhAccount = NetWorkService.createApi(SelbetorHHAccount.class, serverURL);
					List<HHGiftCardTransaction> list =  hhAccount.queryHHGiftCardTransaction(NetWorkService.bear+token.getAccess_token(),
							null, myPhoneNum,HHGiftCardTransacStatus.pendingGift, null, null);
					if(list==null||list.isEmpty()){
						// With nothing pending, the gift notices for this user are updated before
						// 207 is sent with no obj.
						AppNotificationMessageDao  noticeDao = AppNotificationMessageDao.getAppInstance(idCardNo);
						 noticeDao.updateGiftMsg();//清空所见得红点
						
						handler.sendEmptyMessage(RECEIVE_PACKAGE_FAILED);
						return;
					}else{
                           //没有体验过 只能接受第一个套餐  第一步 接受  第二步应用
                           if(TextUtils.isEmpty(PreferUtils.getIntance().getHHUUid(idCardNo)) && list.size()==1){
		    					   //1、先接受礼物
		    					   HHGiftCardTransaction  hhGiftCardTransaction = list.get(0);
									ResultPassHelper  acceptResultPass = 	hhAccount.acceptGiftHHCard(NetWorkService.bear+token.getAccess_token(), hhGiftCardTransaction.getId(), idCardNo);
									if(acceptResultPass==null){
										Message msg = handler.obtainMessage(RECEIVE_PACKAGE_FAILED);
										msg.obj = "由于网络错误，接收该套餐失败";
										handler.sendMessage(msg);
										return;
									} else if (!acceptResultPass.getName().equals("success")) {
										Message msg = handler.obtainMessage(RECEIVE_PACKAGE_FAILED);
										msg.obj = acceptResultPass.getValue();
										handler.sendMessage(msg);
										return;
									}
		    					   //2、然后应用礼物
		    					   Long hhCardId = hhGiftCardTransaction.getHhCardId();
		    					   ResultPassHelper applyResult = 	hhAccount.applyHHCardWithID(NetWorkService.bear+token.getAccess_token(), hhCardId);
		    					 	if(applyResult==null){
		    							Message msg = handler.obtainMessage(APPLY_PACKAGE_FAILED);
		    							msg.obj = "由于网络错误，使用该套餐失败";
		    							handler.sendMessage(msg);
		    							return;
		    						} else if (!applyResult.getName().equals("success")) {
		    							Message msg = handler.obtainMessage(APPLY_PACKAGE_FAILED);
		    							msg.obj = applyResult.getValue();
		    							handler.sendMessage(msg);
		    							return;
		    						}
		    					 	// 3. 重新获取账号信息
	    								HHAccount account = NetWorkService.createApi(SelbetorHHAccount.class, serverURL).getHHAccount(
	    										NetWorkService.bear + token.getAccess_token(), idCardNo);
	    								if (account != null) {
	    									RounDoctorApplication.getInstance().setHhAccount(account);
	    								   // 设置和缓数据插件服务器 id
	    									PreferUtils.getIntance().setHHUUid(idCardNo, account.getHhId());
	    									
	    									handler.sendEmptyMessage(APPLY_PACKAGE_SUCCESS);
	    									 
	    								} else {
	    									Message msg = handler.obtainMessage(APPLY_PACKAGE_FAILED);
	    									msg.obj = "更新信息失败，请联系客服";
	    									handler.sendMessage(msg);
	    								}

                           }
                           	else{//体验过调用这个
                           		// Counts failed accepts. Each successful accept also deletes its
                           		// notice from the message center.
                           		int fail = 0;
                           	   for(HHGiftCardTransaction hhGiftCardTransaction:list){
                           		   ResultPassHelper  acceptResultPass = 	hhAccount.acceptGiftHHCard(NetWorkService.bear+token.getAccess_token(), hhGiftCardTransaction.getId(), idCardNo);
                           		 if(acceptResultPass==null){
               						fail = fail + 1;
               						continue;
               					} else 	if (!acceptResultPass.getName().equals("success")) {
               						 fail = fail+1;
               						  
               						continue;
               					}else{
               				 
               				   //接受一个删除一个消息中心的通知 (如果消息中心存在)
               					AppNotificationMessageDao notificationMessageDao =	AppNotificationMessageDao.getAppInstance(idCardNo);
               					notificationMessageDao.deletePackMessage("YuanYuan_Giving_gift",hhGiftCardTransaction.getId());
               					
               				                }
                           		   
                           	   }
                           	 // This branch always sends 206, even when every accept failed. The
                           	 // text carries the total and the failure count, for example 3 cards
                           	 // with 1 failure.
                           	 Message msg = handler.obtainMessage(RECEIVE_PACKAGE_SUCCESS);
                           	  if(fail==0){
                           		msg.obj = "本次共收到"+list.size()+"张视频套餐卡，全部接收成功。\n请点击我的->我的视频医生套餐查看";
                              }else{
                            	  msg.obj = "本次共收到"+list.size()+ "张视频套餐卡，其中有"+fail+"接收失败";
                              }
                           	 handler.sendMessage(msg);
                               
                           }
                        
							
					}
					
				} catch (Exception e) {
					// Any exception, including a failed token refresh, sends 207 with no obj.
					handler.sendEmptyMessage(RECEIVE_PACKAGE_FAILED);
					 
				}
				 
			}
		}
	  

	//把心电报告发给第三方（Nalon）分析
	private final int REPORT_ECGDATA_LIBANG_SUCCESS = 600;
	private final int REPORT_ECGDATA_LIBANG_FAILED = 601;
	/** The app's server keeps the Nalon client id (clientId) and secret (inKey) as this agency. */
	private static final String NALON_AGENCY_NAME = "Nalon";
	/**
	 * The order matches the leadData array built in report(), and the LinkedHashMap keeps that
	 * order.
	 */
	private static final String[] NALON_LEAD_NAMES = {"I", "II", "III", "aVR", "aVL", "aVF",
			"V1", "V2", "V3", "V4", "V5", "V6"};

	/**
	 * <pre>
	 * 功能：把心电数据发给第三方（Nalon）分析，下载分析报告 PDF
	 * 参数：
	 *    ecgData 心电实体对象（导联数据为 gzip 压缩的 int 采样，10485.76 个单位 = 1 mV，500 Hz）
	 *    patient 病人
	 *    serverECGId 服务器上的心电记录 id，为空时用 ecgData.getId()
	 * 结果：600 obj = 报告 PDF 的路径；601 obj = 失败原因；800 obj = 进度文字
	 * </pre>
	 */
	public void report2NaLon(ECGData ecgData, Patient patient, String serverECGId) {
		executorService.submit(new Report2NalonTask(ecgData, patient, serverECGId));
	}

	/** A failure with the reason to show. */
	private static class NalonReportException extends Exception {
		/**
		 * The reason becomes obj of 601 as it is, without the exception parsing other errors go
		 * through.
		 */
		NalonReportException(String reason) {
			super(reason);
		}
	}

	/**
	 * Steps: app token; the Nalon agency's client id and secret from the app's server; Nalon token
	 * (POST token/client-credentials/); analysis (POST analysis/resting-ecgs) with the 12 leads and
	 * the phone's measurements; the reply's data.reportUrl (absolute, or relative to the Nalon base
	 * URL) is downloaded with the Nalon token to ECGDATA/PDF on external storage. The reply's
	 * diagnosis is kept on ecgData as its manual diagnosis result (NalonResult.obtainECGResult).
	 */
	private class Report2NalonTask implements Runnable {
		private ECGData ecgData;
		private Patient patient;
		/**
		 * May be empty; report() then falls back to ecgData's own id.
		 */
		private String serverECGId;

		Report2NalonTask(ECGData ecgData, Patient patient, String serverECGId) {
			this.ecgData = ecgData;
			this.patient = patient;
			this.serverECGId = serverECGId;
		}

		/**
		 * A NalonReportException carries text ready to show. Any other exception is written to the
		 * log file and parsed, and oauth_token_error is shown as a prompt to log in again.
		 */
		@Override
		public void run() {
			try {
				String pdfPath = report();
				Message msg = handler.obtainMessage(REPORT_ECGDATA_LIBANG_SUCCESS);
				msg.obj = pdfPath;
				handler.sendMessage(msg);
			} catch (NalonReportException e) {
				Message msg = handler.obtainMessage(REPORT_ECGDATA_LIBANG_FAILED);
				msg.obj = e.getMessage();
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				StringUtil.writeException(e, "ecgdata report to nalon");
				String reason = ParseExcepiton.parsException(e).getValue();
				if ("oauth_token_error".equals(reason)) {
					reason = "登录信息过期，请您重新登录";
				}
				Message msg = handler.obtainMessage(REPORT_ECGDATA_LIBANG_FAILED);
				msg.obj = reason;
				handler.sendMessage(msg);
			}
		}

		/**
		 * Progress text goes out under 800, the same code AutoTask uses.
		 */
		private void progress(String text) {
			Message msg = handler.obtainMessage(SHOW_PROGRESS_DIALOG);
			msg.obj = text;
			handler.sendMessage(msg);
		}

		/**
		 * Runs the steps in order and returns the saved PDF's absolute path; each failed check
		 * throws NalonReportException with text for the user.
		 */
		private String report() throws Exception {
			// Checked before any network call.
			if (ecgData == null || patient == null) {
				throw new NalonReportException("没有心电数据，无法发送");
			}
			progress("正在发送给第三方分析，请稍候...");

			// 1、第三方机构的 clientId 和 inKey
			AuthToken token = CommUtils.refreshToken();
			// A null token stops here with a prompt to log in again.
			if (token == null) {
				throw new NalonReportException("登录信息过期，请您重新登录");
			}
			List<ThirdAgency> agencies = NetWorkService.createApi(SelbeTorThirdAgency.class, serverURL)
					.query(NetWorkService.bear + token.getAccess_token(), NALON_AGENCY_NAME);
			if (agencies == null || agencies.isEmpty() || agencies.get(0) == null) {
				throw new NalonReportException("没有找到第三方分析机构");
			}
			ThirdAgency agency = agencies.get(0);

			// 2、Nalon token
			String baseUrl = CommUtils.nalon_url.endsWith("/") ? CommUtils.nalon_url : CommUtils.nalon_url + "/";
			// One client serves both the API and the PDF download, so the 60-second read timeout
			// also limits each read of the download.
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(30, TimeUnit.SECONDS)
					.readTimeout(60, TimeUnit.SECONDS)
					.writeTimeout(60, TimeUnit.SECONDS)
					.build();
			SelbeTorNalon nalon = new Retrofit.Builder()
					.baseUrl(baseUrl)
					.client(client)
					.addConverterFactory(GsonConverterFactory.create())
					.build()
					.create(SelbeTorNalon.class);
			// Client id and secret come from the agency record, and execute() blocks this worker
			// thread.
			retrofit2.Response<TokenResult> tokenResponse = nalon.obtaiNalonToken(
					new ClientTokenRequest(agency.getClientId(), agency.getInKey())).execute();
			TokenResult tokenResult = tokenResponse.body();
			// A non-2xx status, an empty body or an empty access token fails with the HTTP code in
			// the text, for example 401.
			if (!tokenResponse.isSuccessful() || tokenResult == null
					|| TextUtils.isEmpty(tokenResult.getAccessToken())) {
				throw new NalonReportException("第三方认证失败（" + tokenResponse.code() + "）");
			}
			String nalonAuth = "Bearer " + tokenResult.getAccessToken();

			// 3、分析请求
			byte[][] leadData = {ecgData.getvI(), ecgData.getvII(), ecgData.getvIII(), ecgData.getaVr(),
					ecgData.getaVl(), ecgData.getaVf(), ecgData.getV1(), ecgData.getV2(), ecgData.getV3(),
					ecgData.getV4(), ecgData.getV5(), ecgData.getV6()};
			Map<String, int[]> leads = new LinkedHashMap<String, int[]>();
			for (int i = 0; i < NALON_LEAD_NAMES.length; i++) {
				// Every lead must be present. The first missing one stops the task after the token
				// call and before the analysis request.
				if (leadData[i] == null || leadData[i].length == 0) {
					throw new NalonReportException("心电数据不完整，无法发送");
				}
				// Each lead is gunzipped and converted to ints, then stored under its name.
				leads.put(NALON_LEAD_NAMES[i], DataUtil.toIntArray(ZipUtil.unGZip(leadData[i])));
			}
			String ecgId = serverECGId;
			// A non-empty serverECGId takes priority; if ecgData has no id either, the value stays
			// as passed in.
			if (TextUtils.isEmpty(ecgId) && ecgData.getId() != null) {
				ecgId = String.valueOf(ecgData.getId());
			}
			// The phone's own measurements, copied from ecgData unchanged.
			MeasuredValue measured = new MeasuredValue();
			measured.setHr(ecgData.getHeartRate());
			measured.setPr(ecgData.getPr());
			measured.setQrs(ecgData.getQrs());
			measured.setQt(ecgData.getQt());
			measured.setqTc(ecgData.getQtc());
			measured.setPaxis(ecgData.getPaxis());
			measured.setQrSaxis(ecgData.getQrsaxis());
			measured.setTaxis(ecgData.getTaxis());
			measured.setrV5(ecgData.getRv5());
			measured.setsV1(ecgData.getSv1());

			AnalysisRestingEcgsRequest request = new AnalysisRestingEcgsRequest();
			request.setEcgId(ecgId);
			// Gender is sent as the enum constant's name, or null when unknown.
			request.setGender(patient.getGender() == null ? null : patient.getGender().name());
			request.setAge(ageOf(patient.getDateOfBirth()));
			request.setSampleRate(EcgDataParser24.SAMPLE_RATE);
			// Lead samples are ADC counts, 10485.76 per mV (as in EcgAnalyse.initEcgAnalyseLib).
			request.setResolution(1000.0 / 10485.76);
			request.setLeads(leads);
			request.setMeasuredValue(measured);

			retrofit2.Response<ResponseBody> analysisResponse = nalon.obtainResultByNalon(nalonAuth, request).execute();
			ResponseBody analysisBody = analysisResponse.body();
			if (!analysisResponse.isSuccessful() || analysisBody == null) {
				throw new NalonReportException("第三方分析失败（" + analysisResponse.code() + "）");
			}
			// string() reads the whole body at once, and the same text feeds both the diagnosis
			// and the report URL below.
			String json = analysisBody.string();

			// 4、保存第三方诊断
			Map<String, String> nalonResult = NalonResult.obtainECGResult(json);
			// The diagnosis is set on the caller's ecgData before the download, so it stays even
			// when the download later fails.
			ecgData.setManulDiagnosisResult(nalonResult.get("result"));

			// 5、下载分析报告
			String reportUrl = new JSONObject(json).getJSONObject("data").optString("reportUrl", "");
			// resolve keeps an absolute URL as it is and joins a relative one such as
			// reports/7.pdf to the base path; a value it cannot parse gives null.
			HttpUrl pdfUrl = TextUtils.isEmpty(reportUrl) ? null : HttpUrl.parse(baseUrl).resolve(reportUrl);
			if (pdfUrl == null) {
				throw new NalonReportException("第三方没有返回分析报告");
			}
			progress("正在下载分析报告，请稍候...");
			File dir = new File(Environment.getExternalStorageDirectory(), "ECGDATA/PDF");
			// Creates ECGDATA/PDF on first use; if that fails, the task stops before downloading.
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new NalonReportException("无法保存分析报告");
			}
			// Named nalon_, then the ECG id and an underscore when known, then the current time.
			File pdf = new File(dir, "nalon_" + (TextUtils.isEmpty(ecgId) ? "" : ecgId + "_")
					+ DateUtils.sdf_yyyyMMddHHmmss.format(new Date()) + ".pdf");
			// The download sends the same bearer token as the analysis.
			okhttp3.Request pdfRequest = new okhttp3.Request.Builder().url(pdfUrl)
					.header("Authorization", nalonAuth).build();
			okhttp3.Response pdfResponse = client.newCall(pdfRequest).execute();
			// The outer finally closes the response on every path, including when the status check
			// throws.
			try {
				ResponseBody pdfBody = pdfResponse.body();
				if (!pdfResponse.isSuccessful() || pdfBody == null) {
					throw new NalonReportException("下载分析报告失败（" + pdfResponse.code() + "）");
				}
				InputStream in = pdfBody.byteStream();
				OutputStream out = new FileOutputStream(pdf);
				try {
					byte[] buf = new byte[8192];
					int n;
					// Copies in 8 KB chunks until end of stream.
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				pdfResponse.close();
			}
			// The file must start with %PDF-; otherwise it is deleted and a format error is
			// reported.
			if (!isPdf(pdf)) {
				pdf.delete();
				throw new NalonReportException("分析报告格式错误");
			}
			return pdf.getAbsolutePath();
		}

		/** Whole years from the birth date to today; 0 when unknown. */
		private int ageOf(Date birth) {
			if (birth == null) {
				return 0;
			}
			Calendar now = Calendar.getInstance();
			Calendar born = Calendar.getInstance();
			born.setTime(birth);
			int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
			// Compares day of year to see whether this year's birthday has passed. A year gap of
			// 30, with today at day 100 and the birth date at day 200, gives 29.
			if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
				age--;
			}
			// A birth date in the future gives 0 rather than a negative age.
			return Math.max(age, 0);
		}

		/**
		 * Reads exactly five bytes, looping because read may return fewer. A file shorter than
		 * five bytes is not treated as a PDF.
		 */
		private boolean isPdf(File file) throws IOException {
			byte[] head = new byte[5];
			InputStream in = new FileInputStream(file);
			try {
				int off = 0;
				while (off < head.length) {
					int n = in.read(head, off, head.length - off);
					if (n < 0) {
						return false;
					}
					off += n;
				}
			} finally {
				in.close();
			}
			return "%PDF-".equals(new String(head, "US-ASCII"));
		}
	}
}
