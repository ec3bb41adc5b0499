// Stand-in for the video SDK's play error: an int code and a message of the stand-in's own.
package com.bokecc.sdk.mobile.exception;

public class HuodeException extends Exception {
    private final int errorCode;

    public HuodeException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getIntErrorCode() {
        return errorCode;
    }
}
