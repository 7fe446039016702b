package com.gigya.android.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.gigya.android.sdk.account.models.GigyaAccount;
import com.gigya.android.sdk.network.GigyaError;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Gigya sign-in SDK, which is not served here. login(provider, ...) answers on
 * the main thread: for a known social provider, onSuccess with a new account of the class given
 * to getInstance, its UID, UIDSignature and signatureTimestamp made from the provider and the
 * time (no key or secret is involved); for any other provider, onError. Screen sets are not
 * shown.
 */
public class Gigya<T extends GigyaAccount> {
    private static final List<String> PROVIDERS = Arrays.asList("google", "facebook", "twitter", "line", "yahoo");

    private static Application sApplication;
    private static Gigya<?> sInstance;

    private final Class<T> mAccountClass;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Gigya(Class<T> accountClass) {
        mAccountClass = accountClass;
    }

    public static void setApplication(Application application) {
        sApplication = application;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <V extends GigyaAccount> Gigya<V> getInstance(Class<V> accountClass) {
        if (sInstance == null || sInstance.mAccountClass != accountClass) {
            sInstance = new Gigya<>(accountClass);
        }
        return (Gigya<V>) sInstance;
    }

    public void init(String apiKey, String apiDomain) {
    }

    public void login(String provider, Map<String, Object> params, GigyaLoginCallback<T> callback) {
        mMainHandler.post(() -> {
            if (!PROVIDERS.contains(provider)) {
                callback.onError(new GigyaError(400, "unknown provider: " + provider));
                return;
            }
            T account;
            try {
                account = mAccountClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                callback.onError(new GigyaError(500, e.toString()));
                return;
            }
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            account.setUID(provider + "-user");
            account.setUIDSignature(provider + "-" + timestamp);
            account.setSignatureTimestamp(timestamp);
            account.setSocialProviders(provider);
            callback.onSuccess(account);
        });
    }

    public void showScreenSet(String screenSet, boolean fullScreen, Map<String, Object> params, GigyaPluginCallback<T> callback) {
    }
}
