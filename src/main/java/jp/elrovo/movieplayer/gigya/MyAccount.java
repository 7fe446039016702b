package jp.elrovo.movieplayer.gigya;

import android.content.Context;
import android.net.Uri;

import com.gigya.android.sdk.account.models.GigyaAccount;

import jp.elrovo.movieplayer.R;

public class MyAccount extends GigyaAccount {
    /**
     * Builds the URI of /do-signin on the server_url server (its scheme, host and port), carrying
     * UID, UIDSignature and signatureTimestamp as query parameters.
     */
    public Uri getSignInUri(final Context context) {
        return Uri.parse(context.getString(R.string.server_url)).buildUpon()
                .path("/do-signin")
                .appendQueryParameter("UID", getUID())
                .appendQueryParameter("UIDSignature", getUIDSignature())
                .appendQueryParameter("signatureTimestamp", getSignatureTimestamp().toString())
                .build();
    }
}
