package com.gigya.android.sdk;

/** Stand-in for the Gigya screen-set callback. */
public abstract class GigyaPluginCallback<A> {
    public void onLogin(A account) {
    }
}
