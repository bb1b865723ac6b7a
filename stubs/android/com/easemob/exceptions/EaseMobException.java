// Stand-in for the EaseMob IM SDK 2.x (com.easemob.exceptions.EaseMobException), which cannot be had here.
package com.easemob.exceptions;

import com.easemob.EMError;

/**
 * Thrown by the IM client, for example when a message attribute is missing.
 */
public class EaseMobException extends Exception {
    private static final long serialVersionUID = 1L;

    protected int errorCode = EMError.GENERAL_ERROR;

    public EaseMobException() {
        super();
    }

    public EaseMobException(String message) {
        super(message);
    }

    public EaseMobException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
