package com.selbetor.roundoctor.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selbetor.model.domain.model.ECGDevice;
import com.selbetor.model.domain.model.RegisteredUser;

import java.util.Date;

/**
 * DAO for the "registeruser" table: the logged-in user, one row per ID card number, with the
 * bound ECG device in the PATIENT_ECGDEVICE_* columns. The table has no columns for the password,
 * gender, IM account, the device's agencies or the family list (those live in PatientDao), so a
 * loaded user has them unset.
 *
 * The database is taken from DbOpenHelper on every call, so a handle closed elsewhere is simply
 * opened again.
 */
public class RegisterUserDao {

    public static final String TABLE_NAME = "registeruser";

    public static final String COLUMN_NAME_ID = "REGISTERUSER_ID";//id
    public static final String COLUMN_NAME_NAME = "REGISTERUSER_NAME";//姓名
    public static final String COLUMN_NAME_USERNAME = "REGISTERUSER_USERNAME";//用户名
    public static final String COLUMN_NAME_IDCARDNO = "REGISTERUSER_IDCARDNO";//身份证号
    public static final String COLUMN_NAME_ADDRESS = "REGISTERUSER_ADDRESS";//地址
    public static final String COLUMN_NAME_BALANCE = "REGISTERUSER_BALANCE";//余额
    public static final String COLUMN_NAME_PHONE = "REGISTERUSER_PHONE";//手机号
    public static final String COLUMN_NAME_DATEBRITH = "REGISTERUSER_DATEBRITH";//出生日期
    public static final String COLUMN_NAME_DEVICEID = "PATIENT_ECGDEVICE_ID";//设备id
    public static final String COLUMN_NAME_DEVICEIMEI = "PATIENT_ECGDEVICE_IMEI";
    public static final String COLUMN_NAME_DEVICEMODEL = "PATIENT_ECGDEVICE_MODEL";//设备型号
    public static final String COLUMN_NAME_DEVICESERIALNO = "PATIENT_ECGDEVICE_SERIALNO";//设备序列号
    public static final String COLUMN_NAME_DEVICESIMCARDNO = "PATIENT_ECGDEVICE_SIMCARDNO";
    public static final String COLUMN_NAME_DEVICEWIRESERVICEPROVIDER = "PATIENT_ECGDEVICE_WIRESERVICEPROVIDER";

    private String eid;

    private RegisterUserDao(String eid) {
        this.eid = eid;
    }

    private static RegisterUserDao appIntance;

    /**
     * Creates one shared instance on first use. Only the eid from that first call is used. Later
     * calls return the same instance whatever eid they pass, until reset() clears it.
     */
    public static RegisterUserDao getInstance(String eid) {

        if (appIntance == null) {
            appIntance = new RegisterUserDao(eid);
            return appIntance;
        } else {
            return appIntance;
        }

    }

    private SQLiteDatabase getDatabase() {
        return DbOpenHelper.getInstance(eid).getWritableDatabase();
    }

    /**
     * Replaces the stored row of this user's ID card number (and any row with the same id). A
     * null user, or one without an ID card number, is not saved.
     */
    public synchronized void saveRegisterUser(RegisteredUser user) {
        if (user == null || user.getIdCardNo() == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            db.beginTransaction();
            try {
                db.delete(TABLE_NAME, COLUMN_NAME_IDCARDNO + " = ?", new String[]{user.getIdCardNo()});
                long result = db.replace(TABLE_NAME, null, model2Values(user));
                Log.e(TABLE_NAME, "保存注册用户：" + result);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Despite its name, returns the stored user with this ID card number, or null when there is
     * none (or the database is not open).
     */
    public RegisteredUser getIdCardNo(String idCardNo) {
        if (idCardNo == null) {
            return null;
        }
        RegisteredUser user = null;
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_IDCARDNO + " = ?", new String[]{idCardNo},
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    user = new RegisteredUser();
                    int idIndex = cursor.getColumnIndex(COLUMN_NAME_ID);
                    user.setId(cursor.isNull(idIndex) ? null : cursor.getLong(idIndex));
                    user.setName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME)));
                    user.setUsername(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERNAME)));
                    user.setIdCardNo(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDCARDNO)));
                    user.setAddress(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ADDRESS)));
                    int balanceIndex = cursor.getColumnIndex(COLUMN_NAME_BALANCE);
                    user.setBalance(cursor.isNull(balanceIndex) ? null : cursor.getDouble(balanceIndex));
                    user.setCellPhone(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PHONE)));
                    int birthIndex = cursor.getColumnIndex(COLUMN_NAME_DATEBRITH);
                    if (!cursor.isNull(birthIndex)) {
                        user.setDateOfBirth(new Date(cursor.getLong(birthIndex)));
                    }

                    // The device is rebuilt only when some device column was stored.
                    int deviceIdIndex = cursor.getColumnIndex(COLUMN_NAME_DEVICEID);
                    String imei = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DEVICEIMEI));
                    String model = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DEVICEMODEL));
                    String serialNo = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DEVICESERIALNO));
                    String simCardNo = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DEVICESIMCARDNO));
                    String provider = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DEVICEWIRESERVICEPROVIDER));
                    if (!cursor.isNull(deviceIdIndex) || imei != null || model != null || serialNo != null
                            || simCardNo != null || provider != null) {
                        ECGDevice device = new ECGDevice();
                        device.setId(cursor.isNull(deviceIdIndex) ? null : cursor.getLong(deviceIdIndex));
                        device.setImei(imei);
                        device.setModel(model);
                        device.setSerialNo(serialNo);
                        device.setSimCardNo(simCardNo);
                        device.setWireServiceProvider(provider);
                        user.setDevice(device);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return user;
    }

    /**
     * Builds the column values for one user. The date of birth is stored as epoch milliseconds.
     * Null values (id, balance, date, device) are left out, so they read back as null.
     */
    private ContentValues model2Values(RegisteredUser o) {
        ContentValues values = new ContentValues();
        if (o.getId() != null) {
            values.put(COLUMN_NAME_ID, o.getId());
        }
        values.put(COLUMN_NAME_NAME, o.getName());
        values.put(COLUMN_NAME_USERNAME, o.getUsername());
        values.put(COLUMN_NAME_IDCARDNO, o.getIdCardNo());
        values.put(COLUMN_NAME_ADDRESS, o.getAddress());
        if (o.getBalance() != null) {
            values.put(COLUMN_NAME_BALANCE, o.getBalance());
        }
        values.put(COLUMN_NAME_PHONE, o.getCellPhone());
        if (o.getDateOfBirth() != null) {
            values.put(COLUMN_NAME_DATEBRITH, o.getDateOfBirth().getTime());
        }
        ECGDevice device = o.getDevice();
        if (device != null) {
            if (device.getId() != null) {
                values.put(COLUMN_NAME_DEVICEID, device.getId());
            }
            values.put(COLUMN_NAME_DEVICEIMEI, device.getImei());
            values.put(COLUMN_NAME_DEVICEMODEL, device.getModel());
            values.put(COLUMN_NAME_DEVICESERIALNO, device.getSerialNo());
            values.put(COLUMN_NAME_DEVICESIMCARDNO, device.getSimCardNo());
            values.put(COLUMN_NAME_DEVICEWIRESERVICEPROVIDER, device.getWireServiceProvider());
        }
        return values;
    }

    /**
     * Drops the shared instance so the next getInstance call builds a new one with the eid it is
     * given.
     */
    public void reset() {
        if (appIntance != null) {
            appIntance = null;
        }
    }
}
