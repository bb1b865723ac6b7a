package com.selbetor.roundoctor.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.selbetor.model.domain.enumutil.NotificationMesageStatus;
import com.selbetor.model.domain.enumutil.NotifyDoctorAskStatus;
import com.selbetor.model.domain.model.AppNotificationMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the "app_notification_msgs" table: the notifications that arrive through the IM service
 * (EaseNotifier.dealOfflineMsg). One row per message, keyed by the IM message id.
 *
 * Gift notifications are the rows whose subject is GIFT_SUBJECT. For them EaseNotifier stores
 * the giver's phone in message, the card id in comment, the gift transaction id in msg_other and
 * the card kind (年卡/季卡/月卡) in easemob_string.
 *
 * The database is taken from DbOpenHelper on every call, so a handle closed elsewhere (for
 * example by PatientDao.deletePatient(String)) is simply opened again.
 */
public class AppNotificationMessageDao {

    public static final String TABLE_NAME = "app_notification_msgs";

    public static final String COLUMN_NAME_MESSAGE = "message";//消息内容
    public static final String COLUMN_NAME_ID = "messageID";//环信消息id
    public static final String COLUMN_NAME_STATUS = "status";//已读/未读
    public static final String COLUMN_NAME_ASKSTATUS = "ask_status";
    public static final String COLUMN_NAME_SUBJECT = "subject";//消息类型
    public static final String COLUMN_NAME_DOCTORIDCARDNO = "doctor_idcardno";
    public static final String COLUMN_NAME_REGISTERIDCARDNO = "register_idcardno";
    public static final String COLUMN_NAME_PATIENTIDCARDNO = "patient_idcardno";
    public static final String COLUMN_NAME_EASEMOBSTRING = "easemob_string";
    public static final String COLUMN_NAME_LEVEL = "msg_level";
    public static final String COLUMN_NAME_OTHER = "msg_other";
    public static final String COLUMN_NAME_COMMENT = "comment";
    public static final String COLUMN_NAME_DOCTORNAME = "doctor_name";
    public static final String COLUMN_NAME_HOSPITAL = "msg_hospital";
    public static final String COLUMN_NAME_TESTTIME = "test_time";//测量时间
    public static final String COLUMN_NAME_TIME = "time";//消息时间

    /**
     * Subject of a "someone gave you a video-doctor card" notification (EaseNotifier).
     */
    public static final String GIFT_SUBJECT = "YuanYuan_Giving_gift";

    private String eid;

    private AppNotificationMessageDao(String eid) {
        this.eid = eid;
    }

    private static AppNotificationMessageDao appIntance;

    /**
     * Creates one shared instance on first use. Only the eid from that first call is used. Later
     * calls return the same instance whatever eid they pass, until reset() clears it.
     */
    public static AppNotificationMessageDao getAppInstance(String eid) {

        if (appIntance == null) {
            appIntance = new AppNotificationMessageDao(eid);
            return appIntance;
        } else {
            return appIntance;
        }

    }

    private SQLiteDatabase getDatabase() {
        return DbOpenHelper.getInstance(eid).getWritableDatabase();
    }

    /**
     * Inserts the message. A row with the same message id is kept as it is (the IM service may
     * deliver a message twice), so a message already read stays read.
     */
    public synchronized void saveMessage(AppNotificationMessage message) {
        if (message == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            long result = db.insertWithOnConflict(TABLE_NAME, null, model2Values(message), SQLiteDatabase.CONFLICT_IGNORE);
            Log.e(TABLE_NAME, "保存消息：" + result);
        }
    }

    /**
     * Writes every field of the message to the row with its message id. Nothing is inserted when
     * no row matches.
     */
    public void updateMessage(AppNotificationMessage message) {
        if (message == null || message.getMsgId() == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            db.update(TABLE_NAME, model2Values(message), COLUMN_NAME_ID + " = ?", new String[]{message.getMsgId()});
        }
    }

    /**
     * Deletes the row with the given IM message id.
     */
    public void deleteMessage(String msgId) {
        if (msgId == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?", new String[]{msgId});
        }
    }

    /**
     * Every message, newest first. Never null.
     */
    public List<AppNotificationMessage> getAllMessageList() {
        return queryMessages(null, null);
    }

    /**
     * The unread messages, newest first. Never null.
     */
    public List<AppNotificationMessage> getUnreadMsgs() {
        return queryMessages(COLUMN_NAME_STATUS + " = ?",
                new String[]{String.valueOf(NotificationMesageStatus.UNREAD.ordinal())});
    }

    /**
     * Number of unread messages of every kind (the badge on the home screen).
     */
    public int getUnreadMsgCount() {
        return count(COLUMN_NAME_STATUS + " = ?",
                new String[]{String.valueOf(NotificationMesageStatus.UNREAD.ordinal())});
    }

    /**
     * Number of unread gift notifications (the gift pop-up on the home screen).
     */
    public int getGiftMsgCount() {
        return count(COLUMN_NAME_SUBJECT + " = ? and " + COLUMN_NAME_STATUS + " = ?",
                new String[]{GIFT_SUBJECT, String.valueOf(NotificationMesageStatus.UNREAD.ordinal())});
    }

    /**
     * Marks every gift notification as read, so the gift pop-up is not shown again for them.
     * The rows stay in the message list.
     */
    public void updateGiftMsg() {
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_STATUS, NotificationMesageStatus.READ.ordinal());
            db.update(TABLE_NAME, values, COLUMN_NAME_SUBJECT + " = ? and " + COLUMN_NAME_STATUS + " = ?",
                    new String[]{GIFT_SUBJECT, String.valueOf(NotificationMesageStatus.UNREAD.ordinal())});
        }
    }

    /**
     * Returns the card kind (年卡/季卡/月卡) that the gift notification for this card from this
     * giver named, or "" when no such notification is stored (or it named no kind). A null phone
     * matches on the card id alone; a null card id gives "".
     */
    public String getTypeByids(Long hhCardId, String fromPhone) {
        String type = "";
        if (hhCardId == null) {
            return type;
        }
        String selection;
        String[] selectionArgs;
        if (fromPhone == null) {
            selection = COLUMN_NAME_SUBJECT + " = ? and " + COLUMN_NAME_COMMENT + " = ?";
            selectionArgs = new String[]{GIFT_SUBJECT, String.valueOf(hhCardId)};
        } else {
            selection = COLUMN_NAME_SUBJECT + " = ? and " + COLUMN_NAME_COMMENT + " = ? and " + COLUMN_NAME_MESSAGE + " = ?";
            selectionArgs = new String[]{GIFT_SUBJECT, String.valueOf(hhCardId), fromPhone};
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_NAME_EASEMOBSTRING}, selection, selectionArgs,
                    null, null, "CAST(" + COLUMN_NAME_TIME + " AS INTEGER) DESC");
            try {
                while (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    if (value != null && value.length() > 0) {
                        type = value;
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return type;
    }

    /**
     * Deletes the notifications with this subject whose gift transaction id (msg_other) is
     * transId: called once the gift was accepted or rejected. A null id deletes nothing.
     */
    public void deletePackMessage(String subject, Long transId) {
        if (subject == null || transId == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            db.delete(TABLE_NAME, COLUMN_NAME_SUBJECT + " = ? and " + COLUMN_NAME_OTHER + " = ?",
                    new String[]{subject, String.valueOf(transId)});
        }
    }

    private int count(String selection, String[] selectionArgs) {
        int count = 0;
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + selection, selectionArgs);
            try {
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return count;
    }

    private List<AppNotificationMessage> queryMessages(String selection, String[] selectionArgs) {
        List<AppNotificationMessage> messages = new ArrayList<>();
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            // time is a TEXT column holding epoch milliseconds, so it is sorted as a number.
            Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null,
                    "CAST(" + COLUMN_NAME_TIME + " AS INTEGER) DESC");
            try {
                while (cursor.moveToNext()) {
                    messages.add(cursor2Model(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return messages;
    }

    private AppNotificationMessage cursor2Model(Cursor cursor) {
        AppNotificationMessage msg = new AppNotificationMessage();
        msg.setMsgId(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID)));
        msg.setMessage(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_MESSAGE)));
        msg.setSubject(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_SUBJECT)));
        msg.setMsgDoctorIdCardNo(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DOCTORIDCARDNO)));
        msg.setMsgRegisterIdCardNo(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REGISTERIDCARDNO)));
        msg.setMsgPatientIdCardNo(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_PATIENTIDCARDNO)));
        msg.setMsgEaseMobString(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_EASEMOBSTRING)));
        msg.setMsgLevel(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LEVEL)));
        msg.setMsgOther(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_OTHER)));
        msg.setMsgComment(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMMENT)));
        msg.setDoctorName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_DOCTORNAME)));
        msg.setMsgHospital(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_HOSPITAL)));
        msg.setTestTime(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_TESTTIME)));
        msg.setTime(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_TIME)));

        // Both states are stored as enum ordinals. -1 (a null state) and unknown ordinals map back
        // to null. Reordering the constants would change the meaning of stored rows.
        int status = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATUS));
        if (status == NotificationMesageStatus.UNREAD.ordinal()) {
            msg.setStatus(NotificationMesageStatus.UNREAD);
        } else if (status == NotificationMesageStatus.READ.ordinal()) {
            msg.setStatus(NotificationMesageStatus.READ);
        } else {
            msg.setStatus(null);
        }
        int askStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_ASKSTATUS));
        msg.setAskStatus(null);
        for (NotifyDoctorAskStatus ask : NotifyDoctorAskStatus.values()) {
            if (askStatus == ask.ordinal()) {
                msg.setAskStatus(ask);
            }
        }
        return msg;
    }

    /**
     * Builds the column values for one message. Times are stored as epoch milliseconds. When the
     * message names no registering user, the owner of this database is stored.
     */
    private ContentValues model2Values(AppNotificationMessage o) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_ID, o.getMsgId());
        values.put(COLUMN_NAME_MESSAGE, o.getMessage());
        values.put(COLUMN_NAME_SUBJECT, o.getSubject());
        if (o.getStatus() != null) {
            values.put(COLUMN_NAME_STATUS, o.getStatus().ordinal());
        } else {
            values.put(COLUMN_NAME_STATUS, -1);
        }
        if (o.getAskStatus() != null) {
            values.put(COLUMN_NAME_ASKSTATUS, o.getAskStatus().ordinal());
        } else {
            values.put(COLUMN_NAME_ASKSTATUS, -1);
        }
        values.put(COLUMN_NAME_DOCTORIDCARDNO, o.getMsgDoctorIdCardNo());
        if (o.getMsgRegisterIdCardNo() != null) {
            values.put(COLUMN_NAME_REGISTERIDCARDNO, o.getMsgRegisterIdCardNo());
        } else {
            values.put(COLUMN_NAME_REGISTERIDCARDNO, eid);
        }
        values.put(COLUMN_NAME_PATIENTIDCARDNO, o.getMsgPatientIdCardNo());
        values.put(COLUMN_NAME_EASEMOBSTRING, o.getMsgEaseMobString());
        values.put(COLUMN_NAME_LEVEL, o.getMsgLevel());
        values.put(COLUMN_NAME_OTHER, o.getMsgOther());
        values.put(COLUMN_NAME_COMMENT, o.getMsgComment());
        values.put(COLUMN_NAME_DOCTORNAME, o.getDoctorName());
        values.put(COLUMN_NAME_HOSPITAL, o.getMsgHospital());
        values.put(COLUMN_NAME_TESTTIME, o.getTestTime());
        values.put(COLUMN_NAME_TIME, o.getTime());
        return values;
    }

    /**
     * Drops the shared instance so the next getAppInstance call builds a new one with the eid it
     * is given.
     */
    public void reset() {
        if (appIntance != null) {
            appIntance = null;
        }
    }
}
