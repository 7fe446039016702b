/*
 * Wraps Gigya social login in an RxJava Single. The constructor binds and initialises the SDK, and
 * must run before login. login fills the shared option map and, on subscription, stores the
 * emitter and starts the SDK login with one shared callback. That callback completes the emitter
 * with the account or a GigyaException. On a pending registration it instead opens the
 * registration screen set with the registration token and emits the account once that screen set
 * reports a login. The emitter and map are instance fields, so overlapping logins share them.
 */
package jp.elrovo.movieplayer.gigya;

import android.content.res.Resources;

import com.gigya.android.sdk.Gigya;
import com.gigya.android.sdk.GigyaLogger;
import com.gigya.android.sdk.GigyaLoginCallback;
import com.gigya.android.sdk.GigyaPluginCallback;
import com.gigya.android.sdk.api.GigyaApiResponse;
import com.gigya.android.sdk.interruption.IPendingRegistrationResolver;
import com.gigya.android.sdk.network.GigyaError;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.HashMap;
import java.util.Map;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.AppInfo;

import timber.log.Timber;

public class GigyaLogin {
    private final Gigya<MyAccount> gigya;
    /**
     * Options for both the login call and the registration screen set; entries persist between
     * logins unless overwritten or removed.
     */
    Map<String, Object> map = new HashMap<>();

    /**
     * Replaced on every subscription, so results only reach the most recently subscribed Single.
     */
    private SingleEmitter<MyAccount> loginEmitter;
    private GigyaLoginCallback callback = new GigyaLoginCallback<MyAccount>() {
        @Override public void onSuccess(final MyAccount myAccount) {
            Timber.v("onSuccess myAccount:%s", myAccount);
            loginEmitter.onSuccess(myAccount);
        }

        @Override public void onError(final GigyaError gigyaError) {
            Timber.e("onError error:%s", gigyaError);
            loginEmitter.onError(new GigyaException("failed login", gigyaError));
        }

        // On this path the Single completes from the screen set's onLogin, not from onSuccess.
        @Override public void onPendingRegistration(final GigyaApiResponse response, final IPendingRegistrationResolver resolver) {
            Timber.v("onPendingRegistration");
            // Finish the pending registration through the registration screen set
            final String regToken = response.getField("regToken", String.class);
            // Stored in the shared map for the registration screen set; login() drops it again.
            map.put("regToken", regToken);
            gigya.showScreenSet("plusid-App-RegistrationLogin", false, map, new GigyaPluginCallback<MyAccount>() {
                @Override public void onLogin(final MyAccount myAccount) {
                    Timber.i("GIGYA-CDC", "Logged in using" + myAccount.getSocialProviders() + " as: " + myAccount.getProfile().getFirstName() + " " + myAccount.getProfile().getLastName() + ", " + myAccount.getProfile().getEmail());
                    loginEmitter.onSuccess(myAccount);
                }
            });
            super.onPendingRegistration(response, resolver);
        }
    };

    public GigyaLogin(final Resources resources) {
        // The application must be set before getInstance, which builds the SDK for MyAccount.
        Gigya.setApplication(AppInfo.getApplication());
        gigya = Gigya.getInstance(MyAccount.class);
        // Init the SDK with the API key and domain from the resources
        gigya.init(resources.getString(R.string.gigya_api_key), resources.getString(R.string.gigya_api_domain));
        GigyaLogger.setDebugMode(false);
    }

    public Single<MyAccount> login(final String providerName) {
        map.put("screenSet", "plusid-App-RegistrationLogin");
        map.put("startScreen", "gigya-complete-registration-screen");
        map.put("lang", "ja-jp");
        // A token of an earlier pending registration is not sent with a new login.
        map.remove("regToken");
        // The SDK login starts only when the Single is subscribed, and each subscription starts a
        // new one, while the map was filled when login() was called.
        return Single.create(emitter -> {
            loginEmitter = emitter;
            gigya.login(providerName, map, callback);
        });
    }
}
