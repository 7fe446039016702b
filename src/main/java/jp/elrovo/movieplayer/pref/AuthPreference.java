/*
 * Stores the device UDID and an access and secret key pair as strings in the app's default
 * SharedPreferences. Each getter reads its key and returns an empty string when nothing was saved,
 * so callers cannot tell unset from empty. Setters use apply(), which updates the in-memory values
 * at once and writes to disk in the background.
 */
package jp.elrovo.movieplayer.pref;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.elrovo.movieplayer.util.AppInfo;

import timber.log.Timber;

public class AuthPreference {
    private static final String PREFERENCES_UDID = "UDID";
    private static final String PREFERENCES_ACCESS_KEY = "access_key";
    private static final String PREFERENCES_SECRET_KEY = "secret_key";

    /**
     * Fetched once in the constructor from the application context, so every instance shares the
     * same preference file.
     */
    private SharedPreferences pref;

    public AuthPreference() {
        pref = PreferenceManager.getDefaultSharedPreferences(AppInfo.getContext());
    }

    public String getUdid() {
        final String udid = pref.getString(PREFERENCES_UDID, "");
        Timber.v("setUdid udid:%s", udid);
        return udid;
    }

    public void setUdid(final String udid) {
        Timber.v("setUdid udid:%s", udid);
        pref.edit().putString(PREFERENCES_UDID, udid).apply();
    }

    public String getAccessKey() {
        final String accessKey = pref.getString(PREFERENCES_ACCESS_KEY, "");
        // Only the call is logged here, never the key value.
        Timber.v("getAccessKey");
        return accessKey;
    }

    public void setAccessKey(final String accessKey) {
        Timber.v("setAccessKey");
        pref.edit().putString(PREFERENCES_ACCESS_KEY, accessKey).apply();
    }

    public String getSecretKey() {
        final String secretKey = pref.getString(PREFERENCES_SECRET_KEY, "");
        Timber.v("getSecretKey");
        return secretKey;
    }

    public void setSecretKey(final String secretKey) {
        Timber.v("setSecretKey");
        pref.edit().putString(PREFERENCES_SECRET_KEY, secretKey).apply();
    }
}
