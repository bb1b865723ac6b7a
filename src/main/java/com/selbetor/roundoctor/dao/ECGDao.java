package com.selbetor.roundoctor.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selbetor.model.domain.model.ECGData;
import com.selbetor.model.domain.model.ECGDataPassHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAO for the "ecgdata" table: ECG records measured on this phone that are not uploaded yet (the
 * report screen saves a record here when it is offline or the upload fails; the record detail
 * screen deletes it after a successful upload). Only the summary is stored; the leads stay in the
 * record's XML file, which is named after the measuring time. A record is therefore identified by
 * its measuring time (ECGDATA_TIME, epoch milliseconds); ECGDATA_ID is only the local row id and
 * is never handed out as the server id.
 *
 * The database is taken from DbOpenHelper on every call, so a handle closed elsewhere is simply
 * opened again.
 */
public class ECGDao {

    public static final String TABLE_NAME = "ecgdata";

    public static final String COLUMN_NAME_ID = "ECGDATA_ID";//本地id
    public static final String COLUMN_NAME_AUTODIAGNOSISRESULT = "ECGDATA_AUTO_DIAGNOSIS_RESULT";//自动诊断结果
    public static final String COLUMN_NAME_DIAGNOSISTYPE = "ECGDATA_DIAGNOSIS_TYPE";//诊断类型
    public static final String COLUMN_NAME_DOCTORID = "ECGDATA_DOCTOR_ID";//医生id
    public static final String COLUMN_NAME_EQUIPMENTSERIALNO = "ECGDATA_EQUIPMENT_SERIAL_NO";//设备序列号
    public static final String COLUMN_NAME_MANULDIAGNOSISRESULT = "ECGDATA_MANUL_DIAGNOSIS_RESULT";//人工诊断结果
    public static final String COLUMN_NAME_PATIENTIDCARD = "ECGDATA_PATIENT_ID_CARD";//家庭成员身份证号
    public static final String COLUMN_NAME_REGUSRID = "ECGDATA_REG_USR_ID";//注册用户身份证号
    public static final String COLUMN_NAME_SYMPTOMS = "ECGDATA_SYMPTOMS";//症状
    public static final String COLUMN_NAME_USERPHONE = "ECGDATA_USER_PHONE";//手机号
    public static final String COLUMN_NAME_USERNAME = "ECGDATA_USER_NAME";//姓名
    public static final String COLUMN_NAME_TIME = "ECGDATA_TIME";//测量时间
    public static final String COLUMN_NAME_HEART = "ECGDATA_HEART";//心率
    public static final String COLUMN_NAME_VERSION = "ECGDATA_VERSION";//数据版本
    public static final String COLUMN_NAME_LEVEL = "ECGDATA_LEVEL";//等级

    private String eid;

    private ECGDao(String eid) {
        this.eid = eid;
    }

    private static ECGDao appIntance;

    /**
     * Creates one shared instance on first use. Only the eid from that first call is used. Later
     * calls return the same instance whatever eid they pass, until reset() clears it.
     */
    public static ECGDao getECGIntance(String eid) {

        if (appIntance == null) {
            appIntance = new ECGDao(eid);
            return appIntance;
        } else {
            return appIntance;
        }

    }

    private SQLiteDatabase getDatabase() {
        return DbOpenHelper.getInstance(eid).getWritableDatabase();
    }

    /**
     * Stores the record. A record of the same patient with the same measuring time is replaced,
     * so saving one record twice (offline, then a failed retry) keeps one row. A record without a
     * measuring time is not saved, because it could never be found or deleted again.
     */
    public synchronized void saveData(ECGData data) {
        if (data == null || data.getTime() == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            db.beginTransaction();
            try {
                if (data.getPatientId() != null) {
                    db.delete(TABLE_NAME, COLUMN_NAME_TIME + " = ? and " + COLUMN_NAME_PATIENTIDCARD + " = ?",
                            new String[]{String.valueOf(data.getTime().getTime()), data.getPatientId()});
                } else {
                    db.delete(TABLE_NAME, COLUMN_NAME_TIME + " = ? and " + COLUMN_NAME_PATIENTIDCARD + " is null",
                            new String[]{String.valueOf(data.getTime().getTime())});
                }
                long result = db.insert(TABLE_NAME, null, model2Values(data));
                Log.e(TABLE_NAME, "本地保存心电数据：" + result);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * The stored records of one patient, oldest first (FileFragment puts each one in front of the
     * server records, which turns them newest first). Each helper has a null id, which marks it
     * as not uploaded. Never null; a null id card number gives an empty list.
     */
    public List<ECGDataPassHelper> getECGDataHelperByPatId(String patientIdCardNo) {
        List<ECGDataPassHelper> helpers = new ArrayList<>();
        if (patientIdCardNo == null) {
            return helpers;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_PATIENTIDCARD + " = ?", new String[]{patientIdCardNo},
                    null, null, COLUMN_NAME_TIME + " ASC");
            try {
                while (cursor.moveToNext()) {
                    ECGDataPassHelper helper = new ECGDataPassHelper();
                    helper.setId(null);
                    helper.setTime(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_TIME))));
                    helper.setHeartRate(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEART)));
                    helper.setVersion(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_VERSION)));
                    int levelIndex = cursor.getColumnIndex(COLUMN_NAME_LEVEL);
                    // A record saved without a level keeps a null score.
                    if (cursor.isNull(levelIndex)) {
                        helper.setScore(null);
                    } else {
                        helper.setScore(cursor.getInt(levelIndex));
                    }
                    helper.setAutoDiagnosisResult(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_AUTODIAGNOSISRESULT)));
                    helper.setPatientId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PATIENTIDCARD)));
                    helper.setPatientName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERNAME)));
                    helper.setRegisteredUserId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REGUSRID)));
                    helpers.add(helper);
                }
            } finally {
                cursor.close();
            }
        }
        return helpers;
    }

    /**
     * Deletes every stored record measured at this time (epoch milliseconds).
     */
    public void deleteECGData(long time) {
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            db.delete(TABLE_NAME, COLUMN_NAME_TIME + " = ?", new String[]{String.valueOf(time)});
        }
    }

    /**
     * Builds the column values for one record. The server id is not stored.
     */
    private ContentValues model2Values(ECGData o) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_AUTODIAGNOSISRESULT, o.getAutoDiagnosisResult());
        values.put(COLUMN_NAME_DIAGNOSISTYPE, o.getDiagnosisType());
        values.put(COLUMN_NAME_DOCTORID, o.getDoctorId());
        values.put(COLUMN_NAME_EQUIPMENTSERIALNO, o.getEquipmentSerialNo());
        values.put(COLUMN_NAME_MANULDIAGNOSISRESULT, o.getManulDiagnosisResult());
        values.put(COLUMN_NAME_PATIENTIDCARD, o.getPatientId());
        values.put(COLUMN_NAME_REGUSRID, o.getRegisteredUserId());
        values.put(COLUMN_NAME_SYMPTOMS, o.getSymptoms());
        values.put(COLUMN_NAME_USERPHONE, o.getCellphone());
        values.put(COLUMN_NAME_USERNAME, o.getPatiName());
        values.put(COLUMN_NAME_TIME, o.getTime().getTime());
        values.put(COLUMN_NAME_HEART, o.getHeartRate());
        values.put(COLUMN_NAME_VERSION, o.getVersion());
        if (o.getScore() != null) {
            values.put(COLUMN_NAME_LEVEL, o.getScore());
        } else {
            values.putNull(COLUMN_NAME_LEVEL);
        }
        return values;
    }

    /**
     * Drops the shared instance so the next getECGIntance call builds a new one with the eid it
     * is given.
     */
    public void reset() {
        if (appIntance != null) {
            appIntance = null;
        }
    }
}
