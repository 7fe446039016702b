package com.gigya.android.sdk;

/** Stand-in for the Gigya SDK logger switch; the stand-in logs nothing. */
public class GigyaLogger {
    public static void setDebugMode(boolean debug) {
    }
}
