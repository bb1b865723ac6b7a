package com.selbetor.roundoctor.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selbetor.model.domain.model.HHAccount;

import java.util.Date;

/**
 * DAO for the "hhaccount" table: the user's video-doctor account, one row keyed by its hhId
 * (hhaccount_uuid). The row is written, together with the family members, by
 * HHFamliyMemberDao.saveHHFamliyMember, which the application calls whenever it takes a new
 * account (RounDoctorApplication.setHhAccount).
 *
 * The database is taken from DbOpenHelper on every call, so a handle closed elsewhere is simply
 * opened again.
 */
public class HHAccountDao {

    public static final String TABLE_NAME = "hhaccount";

    public static final String COLUMN_NAME_IDCARDNO = "hhaccount_idcardno";//注册用户身份证号
    public static final String COLUMN_NAME_ID = "hhaccount_id";//账号id
    public static final String COLUMN_NAME_EXPIREDATE = "hhaccount_expiredate";//截止日期
    public static final String COLUMN_NAME_HHEXPIREDATE = "hhaccount_hhexpiredate";//视频医生截止日期
    public static final String COLUMN_NAME_PACKAGEID = "hhaccount_packageid";//套餐id，-1 没有套餐
    public static final String COLUMN_NAME_START = "hhaccount_start";//开始日期
    public static final String COLUMN_NAME_TYPE = "hhaccount_type";
    public static final String COLUMN_NAME_USERTOKEN = "hhaccount_usertoken";
    public static final String COLUMN_NAME_UUID = "hhaccount_uuid";//视频医生账号 hhId

    private String eid;

    private HHAccountDao(String eid) {
        this.eid = eid;
    }

    private static HHAccountDao appIntance;

    /**
     * Creates one shared instance on first use. Only the eid from that first call is used. Later
     * calls return the same instance whatever eid they pass, until reset() clears it.
     */
    public static HHAccountDao getInstance(String eid) {

        if (appIntance == null) {
            appIntance = new HHAccountDao(eid);
            return appIntance;
        } else {
            return appIntance;
        }

    }

    private SQLiteDatabase getDatabase() {
        return DbOpenHelper.getInstance(eid).getWritableDatabase();
    }

    /**
     * Returns the stored account of the user with this ID card number, with its family members
     * (HHFamliyMemberDao), or null when none is stored or the database is not open.
     */
    public HHAccount getHHAccount(String idCardNo) {
        if (idCardNo == null) {
            return null;
        }
        HHAccount account = null;
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_IDCARDNO + " = ?", new String[]{idCardNo},
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    account = new HHAccount();
                    account.setIdCardNo(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_IDCARDNO)));
                    int idIndex = cursor.getColumnIndex(COLUMN_NAME_ID);
                    account.setId(cursor.isNull(idIndex) ? null : cursor.getLong(idIndex));
                    account.setHhId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_UUID)));
                    account.setHhUserToken(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_USERTOKEN)));
                    account.setPackageId(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_PACKAGEID)));
                    account.setType(cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE)));
                    // Dates are stored as epoch milliseconds; a null date stays null.
                    account.setStart(readDate(cursor, COLUMN_NAME_START));
                    account.setExpiredDate(readDate(cursor, COLUMN_NAME_EXPIREDATE));
                    account.setHhExpiredDate(readDate(cursor, COLUMN_NAME_HHEXPIREDATE));
                }
            } finally {
                cursor.close();
            }
            // The member table holds only the members of the one stored account.
            if (account != null) {
                account.setMembers(HHFamliyMemberDao.queryMembers(db, null, null));
            }
        }
        return account;
    }

    private Date readDate(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (cursor.isNull(index)) {
            return null;
        }
        return new Date(cursor.getLong(index));
    }

    /**
     * Builds the column values for one account. A missing ID card number is taken to be owner,
     * the owner of the database. Null dates and id are left out, so they read back as null. Used
     * by HHFamliyMemberDao.saveHHFamliyMember, which writes this table.
     */
    static ContentValues model2Values(HHAccount o, String owner) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_IDCARDNO, o.getIdCardNo() != null ? o.getIdCardNo() : owner);
        if (o.getId() != null) {
            values.put(COLUMN_NAME_ID, o.getId());
        }
        values.put(COLUMN_NAME_UUID, o.getHhId());
        values.put(COLUMN_NAME_USERTOKEN, o.getHhUserToken());
        values.put(COLUMN_NAME_PACKAGEID, o.getPackageId());
        values.put(COLUMN_NAME_TYPE, o.getType());
        if (o.getStart() != null) {
            values.put(COLUMN_NAME_START, o.getStart().getTime());
        }
        if (o.getExpiredDate() != null) {
            values.put(COLUMN_NAME_EXPIREDATE, o.getExpiredDate().getTime());
        }
        if (o.getHhExpiredDate() != null) {
            values.put(COLUMN_NAME_HHEXPIREDATE, o.getHhExpiredDate().getTime());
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
