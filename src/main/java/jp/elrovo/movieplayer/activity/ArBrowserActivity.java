/*
 * Adds AR handling to the option browser: its web view client catches links with the camera scheme
 * and, if the camera may be used, starts VuforiaCloudActivity and closes this browser. Otherwise
 * it asks for the camera permission under REQUEST_CODE, and the permission callback either starts
 * that activity or shows an alert.
 */
package jp.elrovo.movieplayer.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import jp.elrovo.movieplayer.R;
import jp.elrovo.movieplayer.util.BaseWebViewClient;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ArBrowserActivity extends OptionBrowserActivity {

    private static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so they already hold these values while the
        // inherited onCreate runs.
        tabId = R.id.tab_ar;
        webViewClient = new ArWebViewClient();

        super.onCreate(savedInstanceState);
    }

    private void startVuforiaCloudActivity()
    {
        Intent intent = new Intent(this.getApplicationContext(), VuforiaCloudActivity.class);
        // Combined with finish() below, the browser leaves the back stack rather than staying
        // under the camera screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

    private boolean canUserAr() {
        // Below API 23 (M), permissions are granted at install and checkSelfPermission does not
        // exist, so the camera counts as usable without a runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // An empty result array means the request was cancelled, and it counts as a denial;
            // only the first entry is read because only CAMERA is requested.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startVuforiaCloudActivity();
            }else{
                showAlertDialog(getString(R.string.cannotUseWithoutCamera), (dialog, button) -> {});
            }
        }
        // Logged for every request code, not only REQUEST_CODE.
        Timber.i("onRequestPermissionsResult requestCode:%d, permissions:%s, grantResults:%s",
                requestCode, StringUtils.join(permissions, ", "), StringUtils.join(ArrayUtils.toObject(grantResults), ", "));
    }

    public final class ArWebViewClient extends BaseWebViewClient {

        @Override
        protected boolean handleShouldOverrideUrlLoading(WebView view, String url) {
            Timber.v("handleShouldOverrideUrlLoading url:" + url);
            // Returning true marks the custom-scheme link as handled here, whichever branch runs;
            // any other URL returns false.
            if(url.startsWith("jpspmoviecamera://")) {
                if (canUserAr()) {
                    startVuforiaCloudActivity();
                }else{
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CODE);
                }
                return true;
            }
            return false;
        }
    }
}
