package com.selbetor.roundoctor.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selbetor.model.domain.model.HHAccount;
import com.selbetor.model.domain.model.HHFamilyMember;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the "hhfamliymember" table: the family members (patients) that share the user's
 * video-doctor account, one row per member keyed by the member's hhId (hhfamliymember_uuid).
 * A patient that has a row here may use the video doctor, and its ECG records are forwarded to
 * the video-doctor service with the member's user token.
 *
 * saveHHFamliyMember also writes the account itself to the "hhaccount" table (read back by
 * HHAccountDao.getHHAccount), so the two tables always describe the same account.
 *
 * The database is taken from DbOpenHelper on every call, so a handle closed elsewhere is simply
 * opened again.
 */
public class HHFamliyMemberDao {

    public static final String TABLE_NAME = "hhfamliymember";

    public static final String COLUMN_NAME_PATIENTIDCARDNO = "hhfamliymember_patient_idcardno";//家庭成员身份证号
    public static final String COLUMN_NAME_PRIMARYID = "hhfamliymember_primaryid";//主账号 hhId
    public static final String COLUMN_NAME_USERTOKEN = "hhfamliymember_usertoken";
    public static final String COLUMN_NAME_ID = "hhfamliymember_id";//id
    public static final String COLUMN_NAME_UUID = "hhfamliymember_uuid";//成员 hhId

    private String eid;

    private HHFamliyMemberDao(String eid) {
        this.eid = eid;
    }

    private static HHFamliyMemberDao appIntance;

    /**
     * Creates one shared instance on first use. Only the eid from that first call is used. Later
     * calls return the same instance whatever eid they pass, until reset() clears it.
     */
    public static HHFamliyMemberDao getInstance(String eid) {

        if (appIntance == null) {
            appIntance = new HHFamliyMemberDao(eid);
            return appIntance;
        } else {
            return appIntance;
        }

    }

    private SQLiteDatabase getDatabase() {
        return DbOpenHelper.getInstance(eid).getWritableDatabase();
    }

    /**
     * Replaces the stored account and its members with this account. Every stored row of both
     * tables is deleted first (the database belongs to one user); a null account therefore just
     * clears them. A member without a primary id gets the account's hhId.
     */
    public synchronized void saveHHFamliyMember(HHAccount account) {
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            db.beginTransaction();
            try {
                db.delete(TABLE_NAME, null, null);
                db.delete(HHAccountDao.TABLE_NAME, null, null);
                if (account != null) {
                    db.insert(HHAccountDao.TABLE_NAME, null, HHAccountDao.model2Values(account, eid));
                    List<HHFamilyMember> members = account.getMembers();
                    if (members != null) {
                        for (HHFamilyMember member : members) {
                            if (member == null) {
                                continue;
                            }
                            // replace(): two members with the same hhId keep only the later one.
                            long result = db.replace(TABLE_NAME, null, model2Values(member, account.getHhId()));
                            Log.e(TABLE_NAME, "保存视频医生家庭成员：" + result);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the member whose patient ID card number is the argument, or null when that patient
     * is not a member of the stored account (or the database is not open). If several rows match,
     * only the first is used.
     */
    public HHFamilyMember getHHFamilyMemberById(String patientIdCardNo) {
        if (patientIdCardNo == null) {
            return null;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            List<HHFamilyMember> members = queryMembers(db, COLUMN_NAME_PATIENTIDCARDNO + " = ?", new String[]{patientIdCardNo});
            if (!members.isEmpty()) {
                return members.get(0);
            }
        }
        return null;
    }

    /**
     * Reads the member rows that match the selection (null: every row). Also used by
     * HHAccountDao to fill the members of the account it loads.
     */
    static List<HHFamilyMember> queryMembers(SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<HHFamilyMember> members = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                HHFamilyMember member = new HHFamilyMember();
                int idIndex = cursor.getColumnIndex(COLUMN_NAME_ID);
                member.setId(cursor.isNull(idIndex) ? null : cursor.getLong(idIndex));
                member.setIdCardNo(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PATIENTIDCARDNO)));
                member.setPrimaryId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PRIMARYID)));
                member.setHhId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_UUID)));
                member.setHhUserToken(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERTOKEN)));
                members.add(member);
            }
        } finally {
            cursor.close();
        }
        return members;
    }

    private ContentValues model2Values(HHFamilyMember o, String accountHhId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_PATIENTIDCARDNO, o.getIdCardNo());
        values.put(COLUMN_NAME_PRIMARYID, o.getPrimaryId() != null ? o.getPrimaryId() : accountHhId);
        values.put(COLUMN_NAME_USERTOKEN, o.getHhUserToken());
        if (o.getId() != null) {
            values.put(COLUMN_NAME_ID, o.getId());
        }
        values.put(COLUMN_NAME_UUID, o.getHhId());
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
