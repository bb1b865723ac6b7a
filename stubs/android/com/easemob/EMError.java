// Stand-in for the EaseMob IM SDK 2.x (com.easemob.EMError), which cannot be had here.
package com.easemob;

/**
 * Error codes handed to EMCallBack.onError and carried by EaseMobException.
 */
public class EMError {
    /** Any failure that has no code of its own. */
    public static final int GENERAL_ERROR = -1;
    /** The IM server could not be reached or answered with an unexpected status. */
    public static final int UNABLE_CONNECT_TO_SERVER = -1001;
    /** The server refused the user name or password (HTTP 401/403 on login). */
    public static final int INVALID_PASSWORD_USERNAME = -1005;
    /** The same account logged in on another device (HTTP 409 while polling). */
    public static final int CONNECTION_CONFLICT = -1014;
}
