/*
 * Stores and loads Patient records in one SQLite table through a single shared instance, bound to
 * the database helper for the eid given when that instance is first created. Writes go through
 * model2Values, which flattens a Patient into column values: enums become ordinals, dates become
 * epoch milliseconds, and the two emergency contacts become six flat columns. savePatient inserts
 * or replaces a row, and updataPatient rewrites the rows whose ID card number matches. Reads run
 * raw queries and rebuild each Patient by reversing that mapping. reset drops the cached instance,
 * so the next getInstance call binds to a new eid.
 */
package com.selbetor.roundoctor.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selbetor.model.domain.enumutil.BloodType;
import com.selbetor.model.domain.enumutil.Gender;
import com.selbetor.model.domain.model.ContactPerson;
import com.selbetor.model.domain.model.Patient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PatientDao {

    public static final String TABLE_NAME = "patient";

    /**
     * The queries and model2Values both use these column names, so renaming one changes the SQL
     * and the ContentValues keys together; the table itself is created outside this class and must
     * use the same names.
     */
    public static final String COLUMN_NAME_ID = "PATIENT_ID";//id
    public static final String COLUMN_NAME_NAME = "PATIENT_NAME";//姓名
    public static final String COLUMN_NAME_IDCARDNO = "PATIENT_IDCARDNO";//身份证号
    public static final String COLUMN_NAME_HEIGHT = "PATIENT_HEIGHT";//身高
    public static final String COLUMN_NAME_WEIGHT = "PATIENT_WEIGHT";//体重

    public static final String COLUMN_NAME_GENDER = "PATIENT_GENDER";//性别
    public static final String COLUMN_NAME_HEARTBEATRATE = "PATIENT_HEARTBEATRATE";//心律
    public static final String COLUMN_NAME_NICKNAME = "PATIENT_NICKNAME";//昵称
    public static final String COLUMN_NAME_BLOODTYPE = "PATIENT_BLOODTYPE";//血型
    public static final String COLUMN_NAME_CREATETIME = "PATIENT_CREATETIME";//创建时间
    public static final String COLUMN_NAME_UPDATATIME = "PATIENT_UPDATATIME";//更新时间
    public static final String COLUMN_NAME_DATEBRITH = "PATIENT_DATEBRITH";//出生日期
    public static final String COLUMN_NAME_PHONE = "PATIENT_PHONE";//手机号
    public static final String COLUMN_NAME_MEDICALHISTORY = "PATIENT_MEDICALHISTORY";//病史
    public static final String COLUMN_NAME_REGISTERUSERIDCARDNO = "PATIENT_REGISTERUSERIDCARDNO";//注册用户身份证号
    /**
     * The EC1 columns hold the contact returned by getEmergencyContact, and the EC2 columns hold
     * the one returned by getEmergencyContact1.
     */
    public static final String COLUMN_NAME_EC1NAME = "PATIENT_EMERGENCYCONTACT1_NAME";//联系人姓名
    public static final String COLUMN_NAME_EC1RELA = "PATIENT_EMERGENCYCONTACT1_RELA";//联系人与当前用户关系
    public static final String COLUMN_NAME_EC1PHONE = "PATIENT_EMERGENCYCONTACT1_PHONE";//联系人手机号
    public static final String COLUMN_NAME_EC2NAME = "PATIENT_EMERGENCYCONTACT2_NAME";//联系人姓名
    public static final String COLUMN_NAME_EC2RELA = "PATIENT_EMERGENCYCONTACT2_RELA";//联系人与当前用户关系
    public static final String COLUMN_NAME_EC2PHONE = "PATIENT_EMERGENCYCONTACT2_PHONE";//联系人手机号

    /**
     * Set once in the constructor. Every method asks it for a writable database on each call, the
     * read-only queries included.
     */
    private DbOpenHelper dbHelper;

    /**
     * Private so that instances are only created through getInstance.
     */
    private PatientDao(String eid) {
        dbHelper = DbOpenHelper.getInstance(eid);
    }

    /**
     * The cached instance shared by every caller in the process. It stays set until reset clears
     * it.
     */
    private static PatientDao appIntance;

    /**
     * Only the first call uses eid. Later calls return the cached instance whatever eid they pass,
     * until reset sets the cache back to null.
     */
    public static PatientDao getInstance(String eid) {

        if (appIntance == null) {
            appIntance = new PatientDao(eid);
            return appIntance;
        } else {
            return appIntance;
        }

    }


    /**
     * The only synchronized method, and it locks on the shared instance. It writes every column
     * model2Values produces, so the preconditions of that method apply here.
     */
    public synchronized void savePatient(Patient pati) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // replace inserts the row, or first removes any row that clashes with it on a unique
            // or primary key. Columns that model2Values leaves out then take the table default and
            // do not keep their old values.
            long result = db.replace(TABLE_NAME, null, model2Values(pati));
            // result is the row ID that replace returns, or -1 if the write failed.
            Log.e(TABLE_NAME, "当前Patient是第几位：" + result);
        }
    }

    /**
     * Reads every row into a new Patient. It does not set the create or update times;
     * getAllPatients does. The list is empty when the table has no rows or the database is not
     * open.
     */
    public List<Patient> getAllPatis() {
        List<Patient> patis = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
            while (cursor.moveToNext()) {
                Patient pati = new Patient();

                long id = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID));
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
                // The username is filled from the ID card number column, so username and idCardNo
                // always hold the same value after a read.
                String username = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDCARDNO));
                String idCardNo = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDCARDNO));
                int height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
                int weight = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WEIGHT));
                int gender = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_GENDER));
                int heartBeatRate = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEARTBEATRATE));
                String nickname = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICKNAME));
                int bloodType = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_BLOODTYPE));
                long birthday = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DATEBRITH));
                long createTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_CREATETIME));
                long updateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_UPDATATIME));
                String cellPhone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PHONE));
                String medicalHistory = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MEDICALHISTORY));
                String registerUserIdCardNo = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REGISTERUSERIDCARDNO));
                String ec1Name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC1NAME));
                String ec1Phone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC1PHONE));
                String ec1Rela = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC1RELA));
                String ec2Name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC2NAME));
                String ec2Phone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC2PHONE));
                String ec2Rela = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC2RELA));

                pati.setId(id);
                pati.setName(name);
                pati.setUsername(username);
                pati.setIdCardNo(idCardNo);
                // The column holds epoch milliseconds written by model2Values from
                // getDateOfBirth().getTime(), so this turns it back into the same instant.
                pati.setDateOfBirth(new Date(birthday));
                pati.setCellPhone(cellPhone);
                pati.setHeight(height);
                pati.setWeight(weight);
                // Gender was stored as its ordinal. A stored number that matches neither female
                // nor male leaves the gender unset on the new Patient.
                if (gender == Gender.female.ordinal()) {
                    pati.setGender(Gender.female);
                } else if (gender == Gender.male.ordinal()) {
                    pati.setGender(Gender.male);
                }
                pati.setHeartBeatRate(heartBeatRate);
                pati.setRegisteredUserIdCardNo(registerUserIdCardNo);
                pati.setNickName(nickname);
                pati.setMedicalHistory(medicalHistory);
                // The blood type was stored as its ordinal, or as -1 when it was null. For
                // example, a stored -1 matches none of A, AB, B or O, falls to the else branch and
                // reads back as null.
                if (bloodType == BloodType.A.ordinal()) {
                    pati.setBloodType(BloodType.A);
                } else if (bloodType == BloodType.AB.ordinal()) {
                    pati.setBloodType(BloodType.AB);
                } else if (bloodType == BloodType.B.ordinal()) {
                    pati.setBloodType(BloodType.B);
                } else if (bloodType == BloodType.O.ordinal()) {
                    pati.setBloodType(BloodType.O);
                } else {
                    pati.setBloodType(null);
                }
                // Both contacts are always created, even when their columns are empty. A Patient
                // read here therefore has two non-null contacts, and their fields may be null.
                ContactPerson contactPerson1 = new ContactPerson();
                contactPerson1.setName(ec1Name);
                contactPerson1.setPhoneNumber(ec1Phone);
                contactPerson1.setRelationship(ec1Rela);
                pati.setEmergencyContact(contactPerson1);

                ContactPerson contactPerson2 = new ContactPerson();
                contactPerson2.setName(ec2Name);
                contactPerson2.setRelationship(ec2Rela);
                contactPerson2.setPhoneNumber(ec2Phone);
                pati.setEmergencyContact1(contactPerson2);

                patis.add(pati);
            }
            // The cursor is closed once all rows have been read. The loop holds no reference to
            // the cursor after this point.
            cursor.close();
        }
        return patis;
    }

    /**
     * Returns the ID card numbers of every patient whose registering user has this ID card number.
     * It returns null for a null argument or a null cursor, and an empty list when nothing matches
     * or the database is not open.
     */
    public List<String> getPatiIDbyRegiID(String registeredUserIdCardNo) {
        if (registeredUserIdCardNo == null) {
            return null;
        }
        List<String> patis = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // The ID card number is bound through the ? placeholder and is not concatenated into
            // the SQL. Only the ID card column is selected, which is why only that one index is
            // looked up below.
            Cursor cursor = db.rawQuery("select " + COLUMN_NAME_IDCARDNO + " from " + TABLE_NAME + " where " + COLUMN_NAME_REGISTERUSERIDCARDNO + " = ?", new String[]{registeredUserIdCardNo});
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                // Despite the variable name, the value collected here is the patient's ID card
                // number, the same key that getPatientByPatid and deletePatient match on.
                String patientid = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDCARDNO));
                patis.add(patientid);
            }
            cursor.close();
        }
        return patis;
    }

    /**
     * Looks a patient up by ID card number. patiId must be that number, not the numeric
     * PATIENT_ID. It returns null for a null argument, when no row matches, or when the database
     * is not open.
     */
    public Patient getPatientByPatid(String patiId) {
        if (patiId == null) {
            return null;
        }
        Patient pati = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_NAME_IDCARDNO + " = ?", new String[]{patiId});
            // Only the first matching row is used. If several rows share the ID card number, the
            // rest are ignored.
            if (cursor.moveToFirst()) {
                pati = new Patient();

                long id = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID));
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
                String username = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDCARDNO));
                String idCardNo = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDCARDNO));
                int height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
                int weight = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WEIGHT));
                int gender = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_GENDER));
                int heartBeatRate = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEARTBEATRATE));
                String nickname = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICKNAME));
                int bloodType = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_BLOODTYPE));
                long birthday = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DATEBRITH));
                long createTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_CREATETIME));
                long updateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_UPDATATIME));
                String cellPhone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PHONE));
                String medicalHistory = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MEDICALHISTORY));
                String registerUserIdCardNo = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REGISTERUSERIDCARDNO));
                String ec1Name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC1NAME));
                String ec1Phone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC1PHONE));
                String ec1Rela = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC1RELA));
                String ec2Name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC2NAME));
                String ec2Phone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC2PHONE));
                String ec2Rela = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC2RELA));

                pati.setId(id);
                pati.setName(name);
                pati.setUsername(username);
                // Same row-to-Patient mapping as getAllPatis: username comes from the ID card
                // column, and the create and update times are read from the cursor but not set on
                // the Patient.
                pati.setIdCardNo(idCardNo);
                pati.setDateOfBirth(new Date(birthday));
                pati.setCellPhone(cellPhone);
                pati.setHeight(height);
                pati.setWeight(weight);
                if (gender == Gender.female.ordinal()) {
                    pati.setGender(Gender.female);
                } else if (gender == Gender.male.ordinal()) {
                    pati.setGender(Gender.male);
                }
                pati.setHeartBeatRate(heartBeatRate);
                pati.setRegisteredUserIdCardNo(registerUserIdCardNo);
                pati.setNickName(nickname);
                pati.setMedicalHistory(medicalHistory);
                if (bloodType == BloodType.A.ordinal()) {
                    pati.setBloodType(BloodType.A);
                } else if (bloodType == BloodType.AB.ordinal()) {
                    pati.setBloodType(BloodType.AB);
                } else if (bloodType == BloodType.B.ordinal()) {
                    pati.setBloodType(BloodType.B);
                } else if (bloodType == BloodType.O.ordinal()) {
                    pati.setBloodType(BloodType.O);
                } else {
                    pati.setBloodType(null);
                }
                ContactPerson contactPerson1 = new ContactPerson();
                contactPerson1.setName(ec1Name);
                contactPerson1.setPhoneNumber(ec1Phone);
                contactPerson1.setRelationship(ec1Rela);
                pati.setEmergencyContact(contactPerson1);

                ContactPerson contactPerson2 = new ContactPerson();
                contactPerson2.setName(ec2Name);
                contactPerson2.setRelationship(ec2Rela);
                contactPerson2.setPhoneNumber(ec2Phone);
                pati.setEmergencyContact1(contactPerson2);
            }
            cursor.close();
        }
        return pati;
    }

    /**
     * Same mapping as getAllPatis, except that it also sets the create and update times from their
     * stored millisecond values. Callers that need those times must use this method.
     */
    public List<Patient> getAllPatients() {
        List<Patient> patis = new ArrayList<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from " + TABLE_NAME, null);
            while (cursor.moveToNext()) {
                Patient pati = new Patient();

                long id = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_ID));
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
                String username = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDCARDNO));
                String idCardNo = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDCARDNO));
                int height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
                int weight = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WEIGHT));
                int gender = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_GENDER));
                int heartBeatRate = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEARTBEATRATE));
                String nickname = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NICKNAME));
                int bloodType = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_BLOODTYPE));
                long birthday = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_DATEBRITH));
                long createTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_CREATETIME));
                long updateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_UPDATATIME));
                String cellPhone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PHONE));
                String medicalHistory = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MEDICALHISTORY));
                String registerUserIdCardNo = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REGISTERUSERIDCARDNO));
                String ec1Name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC1NAME));
                String ec1Phone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC1PHONE));
                String ec1Rela = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC1RELA));
                String ec2Name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC2NAME));
                String ec2Phone = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC2PHONE));
                String ec2Rela = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EC2RELA));

                pati.setId(id);
                pati.setName(name);
                pati.setUsername(username);
                pati.setIdCardNo(idCardNo);
                pati.setDateOfBirth(new Date(birthday));
                // A row saved while the create or update time was null gets no value from
                // model2Values for that column, so what it reads back depends on the table default
                // for that column.
                pati.setCreateTime(new Date(createTime));
                pati.setUpdateTime(new Date(updateTime));
                pati.setCellPhone(cellPhone);
                pati.setHeight(height);
                pati.setWeight(weight);
                if (gender == Gender.female.ordinal()) {
                    pati.setGender(Gender.female);
                } else if (gender == Gender.male.ordinal()) {
                    pati.setGender(Gender.male);
                }
                pati.setHeartBeatRate(heartBeatRate);
                pati.setRegisteredUserIdCardNo(registerUserIdCardNo);
                pati.setNickName(nickname);
                pati.setMedicalHistory(medicalHistory);
                if (bloodType == BloodType.A.ordinal()) {
                    pati.setBloodType(BloodType.A);
                } else if (bloodType == BloodType.AB.ordinal()) {
                    pati.setBloodType(BloodType.AB);
                } else if (bloodType == BloodType.B.ordinal()) {
                    pati.setBloodType(BloodType.B);
                } else if (bloodType == BloodType.O.ordinal()) {
                    pati.setBloodType(BloodType.O);
                } else {
                    pati.setBloodType(null);
                }
                ContactPerson contactPerson1 = new ContactPerson();
                contactPerson1.setName(ec1Name);
                contactPerson1.setPhoneNumber(ec1Phone);
                contactPerson1.setRelationship(ec1Rela);
                pati.setEmergencyContact(contactPerson1);

                ContactPerson contactPerson2 = new ContactPerson();
                contactPerson2.setName(ec2Name);
                contactPerson2.setRelationship(ec2Rela);
                contactPerson2.setPhoneNumber(ec2Phone);
                pati.setEmergencyContact1(contactPerson2);

                patis.add(pati);
            }
            cursor.close();
        }
        return patis;
    }

    /**
     * Deletes the rows whose ID card number equals the argument; the parameter name
     * notwithstanding, the match is on the ID card column. The value is bound through the
     * placeholder.
     */
    public void deletePatient(String contactUsername){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete(TABLE_NAME,COLUMN_NAME_IDCARDNO+" = ?",new String[]{contactUsername});
        }
        // Closes the handle after the delete, outside the isOpen check. The next method called
        // gets its handle from the helper again.
        db.close();
    }
    /**
     * With a null where clause, every row in the table is deleted. The handle is left open here.
     */
    public void deletePatient(){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete(TABLE_NAME,null,null);
        }
    }

    /**
     * Rewrites the stored row for this patient from every field model2Values produces. The row is
     * found by the patient's own ID card number.
     */
    public void updataPatient(Patient pati){
        ContentValues values=model2Values(pati);
        // Because the key is taken from pati, this call cannot change a patient's ID card number.
        // A new number matches no row, and nothing is updated or inserted.
        updataPatient(pati.getIdCardNo(),values);
    }
    /**
     * The where clause binds idCardNo through the placeholder. When no row matches, the update
     * changes zero rows and adds none.
     */
    private void updataPatient(String idCardNo,ContentValues values){
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.update(TABLE_NAME,values,COLUMN_NAME_IDCARDNO+" = ?",new String[]{idCardNo});
        }
    }

    /**
     * Builds the column values shared by savePatient and updataPatient. Numbers and strings are
     * put directly, enums go in as ordinals, dates as getTime() milliseconds, and each emergency
     * contact as three columns.
     */
    private ContentValues model2Values(Patient o) {
        ContentValues values = new ContentValues();
        // The numeric ID is always included. A replace can therefore clash on it, and an update
        // overwrites it with the value from the model.
        values.put(COLUMN_NAME_ID, o.getId());
        values.put(COLUMN_NAME_NAME, o.getName());
        values.put(COLUMN_NAME_IDCARDNO, o.getIdCardNo());
        values.put(COLUMN_NAME_HEIGHT, o.getHeight());
        values.put(COLUMN_NAME_WEIGHT, o.getWeight());
        // Gender must not be null here, since calling ordinal() on null throws a
        // NullPointerException and nothing is saved.
        values.put(COLUMN_NAME_GENDER, o.getGender().ordinal());
        values.put(COLUMN_NAME_HEARTBEATRATE, o.getHeartBeatRate());
        values.put(COLUMN_NAME_NICKNAME, o.getNickName());
        // A null blood type is stored as -1, which matches no ordinal and so reads back as null in
        // all three read methods.
        if(o.getBloodType()!=null){
            values.put(COLUMN_NAME_BLOODTYPE, o.getBloodType().ordinal());
        }else{
            values.put(COLUMN_NAME_BLOODTYPE, -1);
        }
        // A date that is null leaves its column out. On update, the stored value is then kept; on
        // replace, the new row takes the column default.
        if(o.getCreateTime() != null){
            values.put(COLUMN_NAME_CREATETIME, o.getCreateTime().getTime());
        }
        if(o.getUpdateTime() != null){
            values.put(COLUMN_NAME_UPDATATIME, o.getUpdateTime().getTime());
        }
        if(o.getDateOfBirth() != null){
            values.put(COLUMN_NAME_DATEBRITH, o.getDateOfBirth().getTime());
        }
        values.put(COLUMN_NAME_PHONE, o.getCellPhone());
        values.put(COLUMN_NAME_MEDICALHISTORY, o.getMedicalHistory());
        values.put(COLUMN_NAME_REGISTERUSERIDCARDNO, o.getRegisteredUserIdCardNo());
        // A null contact leaves its three columns out, with the same keep-on-update and
        // default-on-replace effect as the dates. Reads still build a non-null contact from those
        // columns.
        if (o.getEmergencyContact()!=null){
            values.put(COLUMN_NAME_EC1NAME, o.getEmergencyContact().getName());
            values.put(COLUMN_NAME_EC1RELA, o.getEmergencyContact().getRelationship());
            values.put(COLUMN_NAME_EC1PHONE, o.getEmergencyContact().getPhoneNumber());
        }
        if (o.getEmergencyContact1()!=null){
            values.put(COLUMN_NAME_EC2NAME, o.getEmergencyContact1().getName());
            values.put(COLUMN_NAME_EC2RELA, o.getEmergencyContact1().getRelationship());
            values.put(COLUMN_NAME_EC2PHONE, o.getEmergencyContact1().getPhoneNumber());
        }
        return values;
    }

    /**
     * Only sets the cached instance to null; the helper this instance holds is not closed. Callers
     * that kept a reference to the old instance can go on using it.
     */
    public void reset() {
        if (appIntance != null) {
            appIntance = null;
        }
    }
}
