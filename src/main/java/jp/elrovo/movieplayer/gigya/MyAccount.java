package jp.elrovo.movieplayer.gigya;

import android.content.Context;
import android.net.Uri;

import com.gigya.android.sdk.account.models.GigyaAccount;

import jp.elrovo.movieplayer.R;

public class MyAccount extends GigyaAccount {
    /**
     * Builds an https URI to /do-signin on the server_host host, carrying UID, UIDSignature and
     * signatureTimestamp as query parameters.
     */
    public Uri getSignInUri(final Context context) {
        return new Uri.Builder()
                .scheme("https")
                .authority(context.getString(R.string.server_host))
                .path("/do-signin")
                .appendQueryParameter("UID", getUID())
                .appendQueryParameter("UIDSignature", getUIDSignature())
                .appendQueryParameter("signatureTimestamp", getSignatureTimestamp().toString())
                .build();
    }
}
