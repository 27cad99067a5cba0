/*
 * Stand-in for the Samsung IAP library's error result: an error code (0 = success) and its message.
 */
package com.sec.android.iap.lib.vo;

public class ErrorVo {

    private final int mErrorCode;
    private final String mErrorString;

    public ErrorVo(int errorCode, String errorString) {
        mErrorCode = errorCode;
        mErrorString = errorString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String dump() {
        return "ErrorCode    : " + mErrorCode + "\n" + "ErrorString  : " + mErrorString;
    }
}
