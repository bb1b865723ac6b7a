/*
 * Opens a per-user SQLite database file and defines its seven tables: notification messages, an
 * OAuth token, ECG records, the registered user, patients, and two "hh" account tables. One static
 * helper is built on demand by getInstance from the application context. Android calls onCreate to
 * build every table the first time that file is opened. closeDB closes the database and drops the
 * helper, so the next getInstance call can open another user's file.
 */
package com.selbetor.roundoctor.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selbetor.roundoctor.RounDoctorApplication;

public class DbOpenHelper extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper; raising it makes Android call onUpgrade on existing files, and
	 * onUpgrade here leaves their tables unchanged.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * messageID is the text primary key, so inserting a second row with the same messageID
	 * violates the key constraint.
	 */
	private static final String NOTIFICATION_MESSAGE_TABLE_CREATE = "CREATE TABLE app_notification_msgs ("
			+ "message TEXT, "
			+ "messageID TEXT PRIMARY KEY, "
			+ "status INTEGER, "
			+ "ask_status INTEGER, "
			+ "subject TEXT, "
			+ "doctor_idcardno TEXT, "
			+ "register_idcardno TEXT, "
			+ "patient_idcardno TEXT, "
			+ "easemob_string TEXT, "
			+ "msg_level TEXT, "
			+ "msg_other TEXT, "
			+ "comment TEXT, "
			+ "doctor_name TEXT, "
			+ "msg_hospital TEXT, "
			+ "test_time TEXT, "
			+ "time TEXT); ";

	/**
	 * Keyed by user_id, so the table holds at most one token row per user.
	 */
	private static final String OAUTHTOKEN_TABLE_CREATE = "CREATE TABLE oauth_token("
			+ "user_id TEXT PRIMARY KEY, "
			+ "access_token TEXT, "
			+ "expires_in TEXT, "
			+ "refresh_token TEXT);";

	/**
	 * AUTOINCREMENT lets SQLite assign ECGDATA_ID itself and keeps ids of deleted rows from being
	 * handed out again.
	 */
	private static final String ECG_TABLE_CREATE = "CREATE TABLE ecgdata ("
			+ "ECGDATA_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "ECGDATA_AUTO_DIAGNOSIS_RESULT TEXT, "
			+ "ECGDATA_DIAGNOSIS_TYPE INTEGER, "
			+ "ECGDATA_DOCTOR_ID TEXT, "
			+ "ECGDATA_EQUIPMENT_SERIAL_NO TEXT, "
			+ "ECGDATA_MANUL_DIAGNOSIS_RESULT TEXT, "
			+ "ECGDATA_PATIENT_ID_CARD TEXT, "
			+ "ECGDATA_REG_USR_ID TEXT, "
			+ "ECGDATA_SYMPTOMS TEXT, "
			+ "ECGDATA_USER_PHONE TEXT, "
			+ "ECGDATA_USER_NAME TEXT, "
			+ "ECGDATA_TIME INTEGER, "
			+ "ECGDATA_HEART INTEGER, "
			+ "ECGDATA_VERSION INTEGER, "
			+ "ECGDATA_LEVEL INTEGER);";

	/**
	 * INTEGER PRIMARY KEY aliases the rowid, so an insert without REGISTERUSER_ID gets the next
	 * row number.
	 */
	private static final String REGISTERUSER_TABLE_CREATE = "CREATE TABLE registeruser ("
			+ "REGISTERUSER_ID INTEGER PRIMARY KEY, "
			+ "REGISTERUSER_NAME TEXT, "
			+ "REGISTERUSER_USERNAME TEXT, "
			+ "REGISTERUSER_IDCARDNO TEXT, "
			+ "REGISTERUSER_ADDRESS TEXT, "
			+ "REGISTERUSER_BALANCE TEXT, "
			+ "REGISTERUSER_PHONE TEXT, "
			+ "REGISTERUSER_DATEBRITH TEXT, "
			+ "PATIENT_ECGDEVICE_ID INTEGER, "
			+ "PATIENT_ECGDEVICE_IMEI TEXT, "
			+ "PATIENT_ECGDEVICE_MODEL TEXT, "
			+ "PATIENT_ECGDEVICE_SERIALNO TEXT, "
			+ "PATIENT_ECGDEVICE_SIMCARDNO TEXT, "
			+ "PATIENT_ECGDEVICE_WIRESERVICEPROVIDER TEXT);";

	private static final String PATIENT_TABLE_CREATE = "CREATE TABLE patient ("
			+ "PATIENT_ID INTEGER PRIMARY KEY, "
			+ "PATIENT_NAME TEXT, "
			+ "PATIENT_IDCARDNO TEXT, "
			+ "PATIENT_HEIGHT INTEGER, "
			+ "PATIENT_WEIGHT INTEGER, "
			+ "PATIENT_GENDER INTEGER, "
			+ "PATIENT_HEARTBEATRATE INTEGER, "
			+ "PATIENT_NICKNAME TEXT, "
			+ "PATIENT_BLOODTYPE INTEGER, "
			+ "PATIENT_DATEBRITH TEXT, "
			+ "PATIENT_CREATETIME TEXT, "
			+ "PATIENT_UPDATATIME TEXT, "
			+ "PATIENT_PHONE TEXT, "
			+ "PATIENT_MEDICALHISTORY TEXT, "
			+ "PATIENT_REGISTERUSERIDCARDNO TEXT, "
			+ "PATIENT_EMERGENCYCONTACT1_NAME TEXT, "
			+ "PATIENT_EMERGENCYCONTACT1_PHONE TEXT, "
			+ "PATIENT_EMERGENCYCONTACT1_RELA TEXT, "
			+ "PATIENT_EMERGENCYCONTACT2_NAME TEXT, "
			+ "PATIENT_EMERGENCYCONTACT2_RELA TEXT, "
			+ "PATIENT_EMERGENCYCONTACT2_PHONE TEXT);";

	/**
	 * The key is hhaccount_uuid, not the card number, so one hhaccount_idcardno may appear in
	 * several rows.
	 */
	private static final String HHACCOUNT_TABLE_CREATE = "CREATE TABLE hhaccount("
			+ "hhaccount_idcardno TEXT, "
			+ "hhaccount_id TEXT, "
			+ "hhaccount_expiredate TEXT, "
			+ "hhaccount_hhexpiredate TEXT, "
			+ "hhaccount_packageid INTEGER, "
			+ "hhaccount_start TEXT, "
			+ "hhaccount_type INTEGER, "
			+ "hhaccount_usertoken TEXT, "
			+ "hhaccount_uuid TEXT PRIMARY KEY);";

	private static final String HHFAMILYMEMBER_TABLE_CREATE = "CREATE TABLE hhfamliymember("
			+ "hhfamliymember_patient_idcardno TEXT, "
			+ "hhfamliymember_primaryid TEXT, "
			+ "hhfamliymember_usertoken TEXT, "
			+ "hhfamliymember_id TEXT, "
			+ "hhfamliymember_uuid TEXT PRIMARY KEY);";

	/**
	 * Shared by every caller of getInstance and closeDB; null means no helper is open.
	 */
	private static DbOpenHelper instance;

	private DbOpenHelper(Context context, String user) {
		super(context, getUserDatabaseName(user), null, DATABASE_VERSION);
	}

	/**
	 * Only the first call chooses the database file. Later calls return the same helper whatever
	 * user they pass, until closeDB clears it. This check is synchronized, so threads calling at once
	 * share one helper.
	 */
	public static synchronized DbOpenHelper getInstance(String user) {
		if (instance == null) {
			instance = new DbOpenHelper(RounDoctorApplication.getInstance(),
					user);
		}

		return instance;
	}

	private static String getUserDatabaseName(String user) {
		// Plain concatenation with no separator, e.g. user "abc" gives "abcecg_video.db" and a
		// null user gives "nullecg_video.db".
		return user + "ecg_video.db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the file has no tables yet; SQLiteOpenHelper wraps this call in a
		// transaction, so a failing statement leaves no partial schema.
		db.execSQL(NOTIFICATION_MESSAGE_TABLE_CREATE);
		db.execSQL(OAUTHTOKEN_TABLE_CREATE);
		db.execSQL(ECG_TABLE_CREATE);
		db.execSQL(REGISTERUSER_TABLE_CREATE);
		db.execSQL(PATIENT_TABLE_CREATE);
		db.execSQL(HHACCOUNT_TABLE_CREATE);
		db.execSQL(HHFAMILYMEMBER_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Acts on the static instance rather than on this object. getWritableDatabase opens the file
	 * first if it is not open yet, and close then releases it. Any exception is only printed.
	 */
	public void closeDB() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared even when closing threw, so the next getInstance builds a fresh helper that
			// may use a different user's file.
			instance = null;

		}
	}

}
