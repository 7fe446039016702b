/*
 * Keeps a code and a message, readable only through toString.
 */
package com.gigya.android.sdk.network;

/** Stand-in for a Gigya error: code and message. */
public class GigyaError {
    private final int mErrorCode;
    private final String mLocalizedMessage;

    public GigyaError(int errorCode, String localizedMessage) {
        mErrorCode = errorCode;
        mLocalizedMessage = localizedMessage;
    }

    @Override
    public String toString() {
        return "GigyaError{" + mErrorCode + ", " + mLocalizedMessage + "}";
    }
}
