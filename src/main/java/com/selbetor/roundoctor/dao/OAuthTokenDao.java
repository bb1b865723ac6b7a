package com.selbetor.roundoctor.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selbetor.model.domain.model.AuthToken;

/**
 * DAO for the "oauth_token" table: the last token issued to the owner of this database, one row
 * keyed by the eid (the user's ID card number).
 *
 * The database is taken from DbOpenHelper on every call, so a handle closed elsewhere is simply
 * opened again.
 */
public class OAuthTokenDao {

    public static final String TABLE_NAME = "oauth_token";

    public static final String COLUMN_NAME_USERID = "user_id";//用户身份证号
    public static final String COLUMN_NAME_ACCESSTOKEN = "access_token";
    public static final String COLUMN_NAME_EXPIRESIN = "expires_in";//有效期（秒）
    public static final String COLUMN_NAME_REFRESHTOKEN = "refresh_token";

    private String eid;

    private OAuthTokenDao(String eid) {
        this.eid = eid;
    }

    private static OAuthTokenDao appIntance;

    /**
     * Creates one shared instance on first use. Only the eid from that first call is used. Later
     * calls return the same instance whatever eid they pass, until reset() clears it.
     */
    public static OAuthTokenDao getIntance(String eid) {

        if (appIntance == null) {
            appIntance = new OAuthTokenDao(eid);
            return appIntance;
        } else {
            return appIntance;
        }

    }

    private SQLiteDatabase getDatabase() {
        return DbOpenHelper.getInstance(eid).getWritableDatabase();
    }

    /**
     * Returns the stored token of this user, or null when none is stored or the database is not
     * open.
     */
    public AuthToken getAuthToken() {
        AuthToken token = null;
        if (eid == null) {
            return null;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_USERID + " = ?", new String[]{eid},
                    null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    token = new AuthToken();
                    token.setAccess_token(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ACCESSTOKEN)));
                    token.setRefresh_token(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_REFRESHTOKEN)));
                    token.setExpires_in(cursor.getLong(cursor.getColumnIndex(COLUMN_NAME_EXPIRESIN)));
                }
            } finally {
                cursor.close();
            }
        }
        return token;
    }

    /**
     * Replaces the stored token of this user. A null token deletes it.
     */
    public synchronized void saveAuthToken(AuthToken token) {
        if (eid == null) {
            return;
        }
        SQLiteDatabase db = getDatabase();
        if (db.isOpen()) {
            if (token == null) {
                db.delete(TABLE_NAME, COLUMN_NAME_USERID + " = ?", new String[]{eid});
                return;
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_NAME_USERID, eid);
            values.put(COLUMN_NAME_ACCESSTOKEN, token.getAccess_token());
            values.put(COLUMN_NAME_EXPIRESIN, token.getExpires_in());
            values.put(COLUMN_NAME_REFRESHTOKEN, token.getRefresh_token());
            db.replace(TABLE_NAME, null, values);
        }
    }

    /**
     * Drops the shared instance so the next getIntance call builds a new one with the eid it is
     * given.
     */
    public void reset() {
        if (appIntance != null) {
            appIntance = null;
        }
    }
}
