package com.gigya.android.sdk;

import com.gigya.android.sdk.api.GigyaApiResponse;
import com.gigya.android.sdk.interruption.IPendingRegistrationResolver;
import com.gigya.android.sdk.network.GigyaError;

/** Stand-in for the Gigya login callback: the answer to Gigya.login. */
public abstract class GigyaLoginCallback<A> {
    public abstract void onSuccess(A account);

    public abstract void onError(GigyaError error);

    public void onPendingRegistration(GigyaApiResponse response, IPendingRegistrationResolver resolver) {
    }
}
