/*
 * Reuses OptionBrowserActivity's web view for the sign-up page under the settings tab, swapping in
 * a client that opens the login screen when the page navigates to a custom sign-in URL scheme.
 */
package jp.elrovo.movieplayer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.BaseWebViewClient;

public class SignupBrowserActivity extends OptionBrowserActivity {
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are assigned before super.onCreate so they are already set during the
        // parent's own setup.
        tabId = R.id.tab_setting;
        webViewClient = new SignupWebViewClient();
        super.onCreate(savedInstanceState);
    }

    public final class SignupWebViewClient extends BaseWebViewClient {

        protected boolean handleShouldOverrideUrlLoading(WebView webView, String url) {
            if (url.startsWith("jpspmoviesignin://")) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            return false;
        }
    }
}
